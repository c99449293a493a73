/*
 * Re-renders the tormentor voidlasher summon's GeckoLib model with a glow texture on top of its
 * normal pass. The work goes through the renderer's geckoGlowPass, with a callback that picks a
 * cutout render type and draws at a constant light with no overlay.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.TormentorVoidlasherSummonRenderer;
import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TormentorVoidlasherSummonLayer extends GeoRenderLayer<TormentorVoidlasherSummonEntity> {
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/tormenteddraconicglow.png");

    public TormentorVoidlasherSummonLayer(GeoRenderer<TormentorVoidlasherSummonEntity> entityRenderer) {
        super(entityRenderer);
    }

    /**
     * getRenderer() must be a TormentorVoidlasherSummonRenderer for the cast to succeed.
     */
    @Override
    public void render(PoseStack poseStack, TormentorVoidlasherSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ((TormentorVoidlasherSummonRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // The color still comes from getRenderColor with the real packedLight, but the
            // vertices get the fixed light, so world light does not dim the glow.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
