// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlas: declares only what the mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.parse("minecraft:textures/atlas/particles.png");
}
