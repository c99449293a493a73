/*
 * Renders the stalking entity's glow by drawing its baked model a second time with a fixed glow
 * texture. The concrete renderer's geckoGlowPass receives the texture and a callback. That
 * callback builds a z-offset cutout render type, obtains a buffer for it and re-renders the model
 * with constant light and no overlay.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.PureStalkingRenderer;
import net.lanvirel.entity.PureStalkingEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class PureStalkingLayer
		extends GeoRenderLayer<PureStalkingEntity> {
	/**
	 * Built once when the class loads; every instance uses the same glow texture.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/horrormothglow.png");

	public PureStalkingLayer(GeoRenderer<PureStalkingEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast to PureStalkingRenderer fails at runtime if this layer is registered on another
	 * renderer.
	 */
	@Override
	public void render(PoseStack poseStack, PureStalkingEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		((PureStalkingRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset lets the glow share the base model's exact geometry without depth
			// fighting, and cutout leaves transparent texels undrawn.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// Passing the constant light instead of packedLight keeps the glow unchanged by the
			// surrounding light. packedLight only influences the tint, and NO_OVERLAY keeps the
			// damage flash out.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
