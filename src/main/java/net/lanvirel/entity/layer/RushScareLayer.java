/*
 * Adds a glowing second pass to the rush scare entity's model, using a fixed glow texture. The
 * concrete renderer's geckoGlowPass is handed the texture and a callback. The callback selects a
 * z-offset cutout render type, gets its buffer from bufferSource and re-renders the baked model at
 * constant light.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.RushScareRenderer;
import net.lanvirel.entity.RushScareEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class RushScareLayer
		extends GeoRenderLayer<RushScareEntity> {
	/**
	 * Static, so it is parsed once and shared across layer instances.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/horrormothglow.png");

	public RushScareLayer(GeoRenderer<RushScareEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast requires a RushScareRenderer; attaching this layer to any other renderer throws
	 * ClassCastException.
	 */
	@Override
	public void render(PoseStack poseStack, RushScareEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		((RushScareRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset avoids flicker where the glow overlaps the identical base triangles;
			// no-cull also renders back faces.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// The fixed light value overrides packedLight for this pass, so darkness does not dim
			// the glow. The tint still comes from getRenderColor, and NO_OVERLAY suppresses the
			// hurt overlay.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
