/*
 * Renders the spider moth's glow by drawing the same baked GeckoLib model again with
 * horrormothglow. The lambda handed to the renderer's geckoGlowPass makes the redraw. It reuses
 * the caller's pose stack, so the overlay sits exactly on the base pose.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderMothRenderer;
import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothLayer extends GeoRenderLayer<SpiderMothEntity> {
    /**
     * Shared with SpiderMothLarvaeLayer, so changing this image changes the glow of both entities.
     */
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/horrormothglow.png");
    public SpiderMothLayer(GeoRenderer<SpiderMothEntity> entityRenderer) { super(entityRenderer); }

    /**
     * The cast requires a SpiderMothRenderer owner.
     */
    @Override
    public void render(PoseStack poseStack, SpiderMothEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        ((SpiderMothRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            RenderType rt = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // NO_OVERLAY keeps the red hurt flash off the glow, and FULL_BRIGHT makes it ignore
            // the light level around the entity.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, rt,
                    bufferSource.getBuffer(rt), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
