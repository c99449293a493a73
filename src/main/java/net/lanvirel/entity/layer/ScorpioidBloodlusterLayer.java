/*
 * Gives the scorpioid an emissive pass by re-rendering its baked model with a fixed glow texture.
 * The concrete renderer's geckoGlowPass receives the texture and a callback that re-renders the
 * model in the eyes render type. This differs from the cutout type used by most of the other
 * fixed-texture layers.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ScorpioidBloodlusterRenderer;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ScorpioidBloodlusterLayer
		extends GeoRenderLayer<ScorpioidBloodlusterEntity> {
	/**
	 * A static constant, so the location is built once for the class.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/scorpioidglow.png");

	public ScorpioidBloodlusterLayer(GeoRenderer<ScorpioidBloodlusterEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast assumes a ScorpioidBloodlusterRenderer. The glow draws into its own buffer from
	 * bufferSource rather than the base-pass buffer.
	 */
	@Override
	public void render(PoseStack poseStack, ScorpioidBloodlusterEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		((ScorpioidBloodlusterRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The eyes render type draws the texture as an emissive overlay, not as cutout
			// geometry, so this layer has no z-offset cutout setting.
			RenderType glowRenderType = RenderType.eyes(GLOW_TEXTURE);
			// The constant packed light replaces packedLight, keeping the glow at one brightness.
			// packedLight is still passed to getRenderColor, and NO_OVERLAY removes the damage
			// tint.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
