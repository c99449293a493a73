// Stand-in for the host class net.minecraft.client.renderer.LightTexture: declares only what the mod uses.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;

    /** Block light in bits 4-7, sky light in bits 20-23. */
    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
}
