/*
 * Layers a glow texture over the tormentor scorpioid summon. On each render, geckoGlowPass on the
 * owning renderer receives the texture and a callback, and the callback re-renders the baked model
 * with a cutout render type, a fixed light value and no overlay.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.TormentorScorpioidSummonRenderer;
import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TormentorScorpioidSummonLayer extends GeoRenderLayer<TormentorScorpioidSummonEntity> {
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/tormentscorpioidglow.png");

    public TormentorScorpioidSummonLayer(GeoRenderer<TormentorScorpioidSummonEntity> entityRenderer) {
        super(entityRenderer);
    }

    /**
     * The attached renderer must be a TormentorScorpioidSummonRenderer, because the cast fails
     * otherwise.
     */
    @Override
    public void render(PoseStack poseStack, TormentorScorpioidSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ((TormentorScorpioidSummonRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // The incoming packedLight is used only to fetch the render color, while the vertices
            // get the constant light, so the glow does not darken with world light.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
