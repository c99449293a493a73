// Stand-in for the host class net.minecraft.client.particle.TextureSheetParticle: declares only what the mod uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A quad particle textured with one sprite of the particle atlas. */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }

    protected float getU0() { return sprite.getU0(); }
    protected float getU1() { return sprite.getU1(); }
    protected float getV0() { return sprite.getV0(); }
    protected float getV1() { return sprite.getV1(); }

    /** Picks one of the set's sprites at random. */
    public void pickSprite(SpriteSet sprites) {
        // Minecraft picks uniformly through SpriteSet.get(RandomSource); here a random age goes
        // through the age formula.
        sprite = sprites.get(random.nextInt(lifetime + 1), lifetime);
    }
}
