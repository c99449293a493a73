/*
 * Draws a second, glowing pass of the clone's baked model with one fixed glow texture, on top of
 * the entity's normal render. The renderer is cast to its concrete type and given the texture plus
 * a callback that re-renders the same model with that texture.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.DiabolosDecimatorCloneRenderer;
import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DiabolosDecimatorCloneLayer extends GeoRenderLayer<DiabolosDecimatorCloneEntity> {
	/**
	 * Parsed once when the class loads and shared by every instance of this layer.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/diabolos_glow.png");

	public DiabolosDecimatorCloneLayer(GeoRenderer<DiabolosDecimatorCloneEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast throws ClassCastException if this layer is attached to any other renderer type.
	 */
	@Override
	public void render(PoseStack poseStack, DiabolosDecimatorCloneEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((DiabolosDecimatorCloneRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// Cutout drops transparent texels and no-cull draws back faces. The z-offset pulls the
			// glow in front of the identical base geometry so the two passes do not z-fight.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// A fixed packed-light value replaces packedLight, so the glow does not follow the
			// light at the entity's position. packedLight only feeds the tint colour, and
			// NO_OVERLAY keeps the damage overlay off this pass.
			this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, this.getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
