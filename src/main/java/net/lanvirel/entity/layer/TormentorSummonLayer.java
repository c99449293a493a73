/*
 * Draws a glow for the tormentor summon whose texture comes from getDynamicGlowResource and whose
 * color comes from TormentorSummonRenderer.glowArgb, both read at render time. The pass is skipped
 * when there is no texture, and the tint's alpha picks between translucent and cutout rendering.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.TormentorSummonRenderer;
import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TormentorSummonLayer extends GeoRenderLayer<TormentorSummonEntity> {

    public TormentorSummonLayer(GeoRenderer<TormentorSummonEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, TormentorSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ResourceLocation dynamicGlow = animatable.getDynamicGlowResource();
        // A null texture means there is no glow this frame, so geckoGlowPass is never called.
        if (dynamicGlow == null)
            return;
        ((TormentorSummonRenderer) getRenderer()).geckoGlowPass(dynamicGlow, () -> {
            int tint = TormentorSummonRenderer.glowArgb(animatable);
            // The >>> 24 shift isolates the alpha byte as 0..255. A tint of 0x80FFFFFF gives 128
            // and translucent blending, while 0xFFFFFFFF gives 255 and the cutout type.
            RenderType glowRenderType = (tint >>> 24) < 255 ? RenderType.entityTranslucent(dynamicGlow) : RenderType.entityCutoutNoCullZOffset(dynamicGlow);
            // The same tint is passed as the color, so its alpha also fades the glow.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, tint);
        });
    }
}
