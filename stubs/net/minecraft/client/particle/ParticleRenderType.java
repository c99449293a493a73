// Stand-in for the host class net.minecraft.client.particle.ParticleRenderType: declares only what the mod uses.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);
    default boolean isTranslucent() { return false; }
}
