// Stand-in for the host class net.minecraft.client.renderer.texture.AbstractTexture: declares only what the mod uses.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager can hold. */
public abstract class AbstractTexture {
}
