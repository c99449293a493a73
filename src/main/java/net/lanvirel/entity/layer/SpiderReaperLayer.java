/*
 * Adds the reaper's glow by rendering its baked GeckoLib model once more with spiderlarvaeglow, an
 * image shared with the obstructer and prowler. Control passes through the renderer's
 * geckoGlowPass, which receives the texture and the callback that does the actual redraw.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderReaperRenderer;
import net.lanvirel.entity.SpiderReaperEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderReaperLayer extends GeoRenderLayer<SpiderReaperEntity> {
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/spiderlarvaeglow.png");

	public SpiderReaperLayer(GeoRenderer<SpiderReaperEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * A SpiderReaperRenderer must own this layer for the cast to succeed.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderReaperEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((SpiderReaperRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// A new glow render type is requested inside the callback, and its buffer is fetched
			// from bufferSource rather than reusing the base pass's buffer argument.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
