/*
 * Draws the summoned moth's glow as a second pass of its baked GeckoLib model. Unlike the layers
 * with a fixed tint, the colour comes from SpiderMothSummonRenderer.glowArgb, and its alpha picks
 * the render type. The callback given to geckoGlowPass does all of this each time it runs.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderMothSummonRenderer;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothSummonLayer extends GeoRenderLayer<SpiderMothSummonEntity> {
    private static final ResourceLocation GLOW_TEXTURE =
            ResourceLocation.parse("lanvirel:textures/entities/friendlyspidermoth.png");

    public SpiderMothSummonLayer(GeoRenderer<SpiderMothSummonEntity> entityRenderer) { super(entityRenderer); }

    /**
     * The cast requires a SpiderMothSummonRenderer owner.
     */
    @Override
    public void render(PoseStack poseStack, SpiderMothSummonEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {

        ((SpiderMothSummonRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            // The alpha byte is read with the unsigned shift so it stays 0 to 255. For example,
            // 0x80FFFFFF gives 128, below 0xFF, so translucent, and 0xFFFFFFFF gives 255, so
            // cutout. A signed shift would turn that opaque case into -1.
            int glowColor = SpiderMothSummonRenderer.glowArgb(animatable);
            // Partially transparent tints need a translucent render type
            RenderType rt = (glowColor >>> 24) < 0xFF
                    ? RenderType.entityTranslucent(GLOW_TEXTURE)
                    : RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, rt,
                    bufferSource.getBuffer(rt), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    glowColor);
        });

    }
}
