/*
 * Renders the entropy conduit's glow as a second pass of its baked model, using a fixed glow
 * texture. The concrete renderer's geckoGlowPass is given the texture and a callback. The callback
 * selects a z-offset cutout render type, fetches its buffer from bufferSource and re-renders the
 * model.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.EntropyConduitRenderer;
import net.lanvirel.entity.EntropyConduitEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class EntropyConduitLayer extends GeoRenderLayer<EntropyConduitEntity> {
	/**
	 * Parsed once for the class; every instance of this layer shares it.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/diabolos_glow.png");

	public EntropyConduitLayer(GeoRenderer<EntropyConduitEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast ties this layer to EntropyConduitRenderer, and the glow never writes into the
	 * incoming base-pass buffer.
	 */
	@Override
	public void render(PoseStack poseStack, EntropyConduitEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((EntropyConduitRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// Cutout discards transparent texels, and the z-offset stops the overlay from
			// z-fighting with the identical base geometry beneath it.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// The constant light value replaces packedLight, so the conduit's glow does not darken
			// with its surroundings. packedLight still feeds getRenderColor, and NO_OVERLAY keeps
			// the damage tint off.
			this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, this.getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
