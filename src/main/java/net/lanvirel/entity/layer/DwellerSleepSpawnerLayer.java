/*
 * Draws the sleep spawner's glow by re-rendering its baked model with a fixed glow texture on top
 * of the base render. The concrete renderer's geckoGlowPass receives that texture and a callback.
 * The callback creates a z-offset cutout render type, gets a matching buffer and re-renders with
 * constant light and no overlay.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.DwellerSleepSpawnerRenderer;
import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DwellerSleepSpawnerLayer
		extends GeoRenderLayer<DwellerSleepSpawnerEntity> {
	/**
	 * Built once when the class loads. The same glow texture path is also used by the stalking,
	 * rush scare and sky stalker layers.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/horrormothglow.png");

	public DwellerSleepSpawnerLayer(GeoRenderer<DwellerSleepSpawnerEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast means this layer works only on a DwellerSleepSpawnerRenderer; any other renderer
	 * throws ClassCastException.
	 */
	@Override
	public void render(PoseStack poseStack, DwellerSleepSpawnerEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		((DwellerSleepSpawnerRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset keeps the glow from depth-fighting with the base model drawn at the
			// same positions; no-cull shows faces from both sides.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// The fixed packed light overrides the world lighting for this pass, so the glow keeps
			// the same brightness in darkness. NO_OVERLAY drops the hurt flash, while the colour
			// still comes from getRenderColor.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
