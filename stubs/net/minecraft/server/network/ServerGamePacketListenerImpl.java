// Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl: declares only what the mod uses.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** The server's end of a player's connection. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Moves the player (and, through the level, its client copy) to the position with the rotation. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Moves at once; the game sends a position packet that the client must confirm.
        player.moveTo(x, y, z, yRot, xRot);
        player.level().positionChanged(player);
    }
}
