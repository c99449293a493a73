/*
 * Renders the recluse's glow by redrawing its baked GeckoLib model with spider_ambush_glow. render
 * does nothing itself except hand geckoGlowPass the texture and a callback. The callback repeats
 * the model draw with full light, no overlay and a cutout render type.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderRecluseRenderer;
import net.lanvirel.entity.SpiderRecluseEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Carries no per-entity state; everything render needs arrives through its parameters.
 */
public class SpiderRecluseLayer extends GeoRenderLayer<SpiderRecluseEntity> {

    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/spider_ambush_glow.png");

    public SpiderRecluseLayer(GeoRenderer<SpiderRecluseEntity> entityRenderer) {
        super(entityRenderer);
    }

    /**
     * The cast assumes a SpiderRecluseRenderer owner.
     */
    @Override
    public void render(PoseStack poseStack, SpiderRecluseEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        ((SpiderRecluseRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            RenderType rt = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // The ARGB tint from getRenderColor is applied to the glow vertices, so a render
            // colour other than opaque white also colours the overlay.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, rt,
                    bufferSource.getBuffer(rt), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
