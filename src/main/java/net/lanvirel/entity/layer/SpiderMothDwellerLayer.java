/*
 * Adds an emissive overlay to the moth dweller by redrawing its baked GeckoLib model with the
 * draconicglow texture. The draw lives in a lambda given, along with that texture, to the
 * renderer's geckoGlowPass, so it runs only if and when that method calls it.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderMothDwellerRenderer;
import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothDwellerLayer extends GeoRenderLayer<SpiderMothDwellerEntity> {

    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/draconicglow.png");

    public SpiderMothDwellerLayer(GeoRenderer<SpiderMothDwellerEntity> entityRenderer) {
        super(entityRenderer);
    }

    /**
     * Needs a SpiderMothDwellerRenderer as owner, since the cast throws otherwise.
     */
    @Override
	public void render(PoseStack poseStack, SpiderMothDwellerEntity animatable, BakedGeoModel bakedModel,
					   RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
					   int packedOverlay) {
			((SpiderMothDwellerRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
					// The z-offset variant shifts depth slightly so the overlay, placed exactly
					// over the base model, passes the depth test instead of flickering against it.
					RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
					getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
							bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
							OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
					});
				}
}
