// Stand-in for the host class net.minecraft.client.particle.SpriteSet: declares only what the mod uses.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The sprites a particle definition lists, in order. */
public interface SpriteSet {
    /** The sprite for the given point of a life: the first at age 0, the last at the end. */
    TextureAtlasSprite get(int age, int lifetime);
}
