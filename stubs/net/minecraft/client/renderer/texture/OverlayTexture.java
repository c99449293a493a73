// Stand-in for the host class net.minecraft.client.renderer.texture.OverlayTexture: declares only what the mod uses.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** u 0 in the low 16 bits, the plain row v 10 in the high 16 bits. */
    public static final int NO_OVERLAY = 10 << 16;
}
