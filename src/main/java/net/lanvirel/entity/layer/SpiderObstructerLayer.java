/*
 * Gives the obstructer a glow pass: its baked GeckoLib model is drawn again with spiderlarvaeglow,
 * fully lit and without the hurt overlay. The redraw sits in a callback passed to the renderer's
 * geckoGlowPass together with the texture.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderObstructerRenderer;
import net.lanvirel.entity.SpiderObstructerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderObstructerLayer extends GeoRenderLayer<SpiderObstructerEntity> {
	/**
	 * Same image as the prowler and reaper layers.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/spiderlarvaeglow.png");

	public SpiderObstructerLayer(GeoRenderer<SpiderObstructerEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast demands a SpiderObstructerRenderer owner, or render throws.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderObstructerEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((SpiderObstructerRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// Cutout discards nearly transparent texels, so unpainted parts of the glow texture
			// leave the base model visible, and no culling also draws back faces.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
