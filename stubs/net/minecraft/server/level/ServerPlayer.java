// Stand-in for the host class net.minecraft.server.level.ServerPlayer: declares only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level) {
        super(level);
        // The game sets connection at login; this stub builds one here.
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** Its client moves it; the server only follows. */
    @Override
    public boolean isControlledByLocalInstance() { return false; }
}
