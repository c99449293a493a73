// Stand-in for the host class net.minecraft.client.renderer.LightTexture: declares only what the mod uses.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
}
