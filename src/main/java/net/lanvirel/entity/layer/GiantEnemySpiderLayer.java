/*
 * Adds a glow to the giant spider by re-rendering its baked model with a fixed glow texture over
 * the normal render. The concrete renderer's geckoGlowPass takes the texture and a callback.
 * Inside the callback, a cutout render type with a z-offset gets its own buffer from bufferSource,
 * and the model is redrawn at constant light.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.GiantEnemySpiderRenderer;
import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GiantEnemySpiderLayer
		extends GeoRenderLayer<GiantEnemySpiderEntity> {
	/**
	 * A static constant, so the location is parsed only once rather than per frame.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/spiderlarvaeglow.png");

	public GiantEnemySpiderLayer(GeoRenderer<GiantEnemySpiderEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * Throws ClassCastException if attached to anything other than a GiantEnemySpiderRenderer. The
	 * glow uses its own render type, not the renderType passed in.
	 */
	@Override
	public void render(PoseStack poseStack, GiantEnemySpiderEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		((GiantEnemySpiderRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset lifts the glow slightly in front of the base model's matching faces so
			// they do not flicker; no-cull keeps back faces visible.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// The fixed packed light makes the glow's brightness independent of the light at the
			// spider's position. The colour still comes from the entity via getRenderColor.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
