// Stand-in for the host class net.minecraft.client.renderer.texture.OverlayTexture: declares only what the mod uses.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    /** u in the low 16 bits, v in the high 16 bits. */
    public static int pack(int u, int v) { return u | v << 16; }

    /** The red hurt flash row when hurt, else the plain row. */
    public static int v(boolean hurt) { return hurt ? 3 : 10; }
}
