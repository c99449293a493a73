/*
 * Redraws the small torment sphere's posed model with a glow texture, layered over its normal
 * render. render casts getRenderer to SmallTormentSphereRenderer and gives geckoGlowPass the
 * texture and a callback. That callback calls reRender with the unchanged bakedModel, pose stack
 * and partialTick, so the glow copy stays aligned with the animation. It draws into its own glow
 * buffer from bufferSource.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SmallTormentSphereRenderer;
import net.lanvirel.entity.SmallTormentSphereEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Glow layer for the small torment sphere. Attach it only to a SmallTormentSphereRenderer, since render casts to it.
 */
public class SmallTormentSphereLayer extends GeoRenderLayer<SmallTormentSphereEntity> {
	/**
	 * Parsed once at class load; no other layer here uses this path.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation
			.parse("lanvirel:textures/entities/minisphereglow.png");

	/**
	 * The renderer passed to super comes back from getRenderer and is cast to
	 * SmallTormentSphereRenderer in render. Any other type throws when the layer first draws.
	 */
	public SmallTormentSphereLayer(GeoRenderer<SmallTormentSphereEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * renderType and buffer go unused because the glow takes its own buffer. packedLight only
	 * reaches getRenderColor, not the glow's light.
	 */
	@Override
	public void render(PoseStack poseStack, SmallTormentSphereEntity animatable, BakedGeoModel bakedModel, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		((SmallTormentSphereRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// With no culling, back faces of the glow stay visible, and the z offset avoids
			// flicker against the base model.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// FULL_BRIGHT keeps the glow lit in darkness, while the tint still follows the
			// renderer's color.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
