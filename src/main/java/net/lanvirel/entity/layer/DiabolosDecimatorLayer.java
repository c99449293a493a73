/*
 * Adds an emissive pass to the decimator's model, using a glow texture that the entity supplies at
 * render time. When the entity returns null, nothing extra is drawn. Otherwise the concrete
 * renderer receives that texture and a callback that re-renders the model with it.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.DiabolosDecimatorRenderer;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DiabolosDecimatorLayer extends GeoRenderLayer<DiabolosDecimatorEntity> {

	public DiabolosDecimatorLayer(GeoRenderer<DiabolosDecimatorEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, DiabolosDecimatorEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		// Fetched on every render call rather than stored in the layer, so whatever the entity
		// returns for this frame is used.
		ResourceLocation dynamicGlow = animatable.getDynamicGlowResource();
		// Returning here skips geckoGlowPass entirely, so no glow buffer is requested this frame.
		if (dynamicGlow == null) return;
		((DiabolosDecimatorRenderer) getRenderer()).geckoGlowPass(dynamicGlow, () -> {
			// Unlike the cutout type used by the fixed-texture layers, eyes renders the texture as
			// an emissive overlay.
			RenderType glowRenderType = RenderType.eyes(dynamicGlow);
			// The fixed packed light and NO_OVERLAY make the glow ignore world light and the
			// damage tint. The caller's packedLight still shapes the colour passed as an ARGB int.
			this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, this.getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
