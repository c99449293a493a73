/*
 * Draws the larva's glow as a second pass of its baked GeckoLib model using horrormothglow. render
 * passes a callback to the renderer's geckoGlowPass. The callback redraws the model fully lit and
 * without the damage overlay, in a cutout render type with its own buffer.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderMothLarvaeRenderer;
import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothLarvaeLayer extends GeoRenderLayer<SpiderMothLarvaeEntity> {
    /**
     * The same texture path as SpiderMothLayer, so both kinds of moth share one glow image.
     */
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/horrormothglow.png");

    public SpiderMothLarvaeLayer(GeoRenderer<SpiderMothLarvaeEntity> entityRenderer) { super(entityRenderer); }

    /**
     * Only works under a SpiderMothLarvaeRenderer; the cast fails for any other owner.
     */
    @Override
    public void render(PoseStack poseStack, SpiderMothLarvaeEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        ((SpiderMothLarvaeRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // The tint is getRenderColor for this entity and partial tick, packed to an ARGB int,
            // so the glow follows whatever colour the renderer reports.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
                    bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
