// Stand-in for the host class net.minecraft.client.player.LocalPlayer: declares only what the mod uses.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player: the one entity the client moves itself. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    @Override
    public boolean isControlledByLocalInstance() { return true; }
}
