/*
 * Adds a glow to the sinker by drawing its baked GeckoLib model again with matriarch_larvae_glow.
 * The renderer's geckoGlowPass receives the texture and a callback. The callback issues the redraw
 * in its own cutout buffer at full brightness.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderSinkerRenderer;
import net.lanvirel.entity.SpiderSinkerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderSinkerLayer extends GeoRenderLayer<SpiderSinkerEntity> {
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/matriarch_larvae_glow.png");

	public SpiderSinkerLayer(GeoRenderer<SpiderSinkerEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * Requires a SpiderSinkerRenderer owner; the cast throws for any other.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderSinkerEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((SpiderSinkerRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// packedLight does not light the glow, which is fixed at FULL_BRIGHT; it only feeds
			// getRenderColor for the tint, and NO_OVERLAY drops the hurt tint.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
