/*
 * Redraws the whole posed brood model with a glow texture each time GeckoLib runs this layer. It
 * calls reRender directly, with no wrapping glow pass. Because render never casts getRenderer, any
 * GeoRenderer for SpiderBroodEntity can carry it.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.SpiderBroodEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Glow layer for the brood. SpiderBroodRenderer has no glow pass or mask, so the whole model is
 * redrawn with the glow texture.
 */
public class SpiderBroodLayer extends GeoRenderLayer<SpiderBroodEntity> {
	/**
	 * The solifuge and funnel layers share this texture path.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/spiderlarvaeglow.png");

	public SpiderBroodLayer(GeoRenderer<SpiderBroodEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, SpiderBroodEntity animatable, BakedGeoModel bakedModel, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		// No culling keeps the glow's back faces drawn, and the z offset keeps it from fighting
		// the base model in the depth buffer.
		RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
		// The renderType and buffer passed in are unused; a fresh buffer comes from bufferSource
		// for the glow type. Light is full-bright, and packedLight only feeds getRenderColor.
		getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
				bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
				OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
	}
}
