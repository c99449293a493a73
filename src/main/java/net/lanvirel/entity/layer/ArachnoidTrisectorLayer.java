/*
 * Draws the trisector's posed model again with an emissive glow texture over the normal render.
 * render casts its renderer and hands geckoGlowPass the texture and a callback. The callback
 * replays bakedModel through reRender into a buffer for the eyes render type. Every other layer in
 * this package uses a cutout no-cull type instead.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ArachnoidTrisectorRenderer;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Emissive glow layer for the trisector. Attach it only to an ArachnoidTrisectorRenderer, since
 * render casts to it.
 */
public class ArachnoidTrisectorLayer extends GeoRenderLayer<ArachnoidTrisectorEntity> {
	/**
	 * This path is shared with both clone layers. It feeds geckoGlowPass and the eyes render type.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/trisector_glow.png");

	/**
	 * getRenderer later returns this renderer, and render casts it to ArachnoidTrisectorRenderer.
	 */
	public ArachnoidTrisectorLayer(GeoRenderer<ArachnoidTrisectorEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, ArachnoidTrisectorEntity animatable, BakedGeoModel bakedModel, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		((ArachnoidTrisectorRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The eyes render type draws the texture emissive, the ADDITIVE batch registered for it.
			RenderType glowRenderType = RenderType.eyes(GLOW_TEXTURE);
			// The light argument is a fixed literal rather than packedLight, so the glow's light
			// stays the same wherever the entity stands. packedLight still reaches getRenderColor
			// for the tint.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
