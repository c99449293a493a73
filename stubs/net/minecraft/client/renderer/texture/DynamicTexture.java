// Stand-in for the host class net.minecraft.client.renderer.texture.DynamicTexture: declares only what the mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from pixels in memory rather than read from a pack. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // Pixels are only stored; Minecraft uploads them to a GPU texture.
        this.pixels = pixels;
    }
}
