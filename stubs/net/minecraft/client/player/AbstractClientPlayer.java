// Stand-in for the host class net.minecraft.client.player.AbstractClientPlayer: declares only what the mod uses.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(ResourceLocation.parse("minecraft:textures/entity/player/wide/steve.png"));

    protected AbstractClientPlayer(ClientLevel level) {
        super(level);
    }

    /** The default skin; the stand-in fetches none. */
    public PlayerSkin getSkin() { return DEFAULT_SKIN; }
}
