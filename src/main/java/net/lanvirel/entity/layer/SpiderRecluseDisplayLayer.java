/*
 * Lights up the display recluse by drawing its baked GeckoLib model a second time with
 * spider_ambush_glow, the texture also used by SpiderRecluseLayer. The callback passed to the
 * renderer's geckoGlowPass makes that draw. It is fully lit, has no overlay and takes the
 * renderer's render colour as its tint.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderRecluseDisplayRenderer;
import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderRecluseDisplayLayer extends GeoRenderLayer<SpiderRecluseDisplayEntity> {
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/spider_ambush_glow.png");

	public SpiderRecluseDisplayLayer(GeoRenderer<SpiderRecluseDisplayEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * Throws ClassCastException unless the owning renderer is a SpiderRecluseDisplayRenderer.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderRecluseDisplayEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((SpiderRecluseDisplayRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset keeps the coplanar glow from z-fighting the base model, and with no
			// culling, back faces of thin parts glow too.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
