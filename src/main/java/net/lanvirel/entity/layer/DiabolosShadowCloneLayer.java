/*
 * Renders the shadow clone's glow by re-drawing its baked model with one fixed glow texture,
 * layered over the normal render. The layer casts its renderer to the concrete type and passes
 * geckoGlowPass the texture and a callback that issues the re-render.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.DiabolosShadowCloneRenderer;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DiabolosShadowCloneLayer extends GeoRenderLayer<DiabolosShadowCloneEntity> {
	/**
	 * A static constant, so the path is parsed once and not on every frame.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/diabolos_glow.png");

	public DiabolosShadowCloneLayer(GeoRenderer<DiabolosShadowCloneEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The glow pass builds its own render type and buffer instead of drawing into the base pass's
	 * buffer. The cast fails at runtime if the layer sits on any other renderer.
	 */
	@Override
	public void render(PoseStack poseStack, DiabolosShadowCloneEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((DiabolosShadowCloneRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset lets this pass draw over the same geometry as the base model without
			// depth fighting. No-cull keeps inner faces visible.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// The constant packed light replaces the entity's packedLight, so the glow texture is
			// not darkened by the light at the entity's position. packedLight is used only to
			// compute the tint, and NO_OVERLAY suppresses the hurt overlay.
			this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, this.getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
