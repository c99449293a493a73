/*
 * Adds a glow to the fly-stalk entity by re-rendering its baked model with a fixed glow texture
 * over the normal pass. The layer hands the texture and a re-render callback to its concrete
 * renderer's geckoGlowPass. Inside that callback it builds a cutout render type and draws into
 * that type's buffer with constant lighting.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.DraconicFlyStalkRenderer;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DraconicFlyStalkLayer
		extends GeoRenderLayer<DraconicFlyStalkEntity> {
	/**
	 * Static, so the resource location is built once at class load and shared.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/draconicglow.png");

	public DraconicFlyStalkLayer(GeoRenderer<DraconicFlyStalkEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The renderType and buffer parameters carry the base pass. The glow takes its own from
	 * bufferSource, and the cast assumes a DraconicFlyStalkRenderer.
	 */
	@Override
	public void render(PoseStack poseStack, DraconicFlyStalkEntity animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
			int packedLight, int packedOverlay) {
		((DraconicFlyStalkRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// Cutout with a z-offset places the glow texels just in front of the matching base
			// triangles, avoiding z-fighting; no-cull also draws back faces.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// The constant light value stands in for packedLight, so the glow does not dim in dark
			// areas. packedLight is used only for the tint from getRenderColor.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY,
					getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
