/*
 * Renders the sky stalker's glow by drawing its baked model again with a fixed glow texture over
 * the base pass. The concrete renderer's geckoGlowPass receives the texture and a callback. The
 * callback builds a z-offset cutout render type, fetches its buffer and re-renders the model with
 * constant lighting.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SkyStalkerRenderer;
import net.lanvirel.entity.SkyStalkerEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SkyStalkerLayer
		extends GeoRenderLayer<SkyStalkerEntity> {
	/**
	 * Parsed once at class load and reused by every instance of this layer.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/horrormothglow.png");

	public SkyStalkerLayer(GeoRenderer<SkyStalkerEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast ties this layer to SkyStalkerRenderer; any other renderer makes it throw
	 * ClassCastException.
	 */
	@Override
	public void render(PoseStack poseStack, SkyStalkerEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		((SkyStalkerRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset lets the glow draw over the base model's matching faces without
			// z-fighting, and no-cull keeps back faces visible.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// The fixed light value replaces packedLight, so the glow does not fade in darkness.
			// NO_OVERLAY keeps the hurt flash off, and getRenderColor still supplies the tint.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
