/*
 * Overlays a glow on the draconic clone by rendering its baked model a second time with a fixed
 * glow texture. The concrete renderer's geckoGlowPass receives the texture and a callback. That
 * callback picks a z-offset cutout render type, obtains its buffer from the shared buffer source
 * and re-renders the model with constant lighting.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.DraconicCloneRenderer;
import net.lanvirel.entity.DraconicCloneEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DraconicCloneLayer extends GeoRenderLayer<DraconicCloneEntity> {
	/**
	 * Loaded once per class and reused by every layer instance. The same path is used by the
	 * fly-stalk layer.
	 */
	private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/draconicglow.png");

	public DraconicCloneLayer(GeoRenderer<DraconicCloneEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * Casting to DraconicCloneRenderer ties this layer to that renderer; attaching it elsewhere
	 * throws ClassCastException.
	 */
	@Override
	public void render(PoseStack poseStack, DraconicCloneEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
			int packedOverlay) {
		((DraconicCloneRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The z-offset variant lets the glow draw over the base model's identical triangles
			// without flicker.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
			// Passing the fixed packed light instead of packedLight keeps the glow unaffected by
			// the light at the entity's position. The entity's render colour still tints it.
			this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, this.getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
