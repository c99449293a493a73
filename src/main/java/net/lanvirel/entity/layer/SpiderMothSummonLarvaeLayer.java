/*
 * Overlays the summoned larva with friendlyspidermoth by redrawing its baked GeckoLib model in a
 * second pass. render gives the renderer's geckoGlowPass a callback, which performs the redraw at
 * full brightness with the renderer's own tint.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderMothSummonLarvaeRenderer;
import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothSummonLarvaeLayer extends GeoRenderLayer<SpiderMothSummonLarvaeEntity> {

    /**
     * SpiderMothSummonLayer uses the same path but picks a translucent type for a partly
     * transparent tint. This layer always uses cutout, so texture alpha only decides which texels
     * are dropped.
     */
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/friendlyspidermoth.png");

    public SpiderMothSummonLarvaeLayer(GeoRenderer<SpiderMothSummonLarvaeEntity> entityRenderer) { super(entityRenderer); }

    /**
     * The owning renderer has to be a SpiderMothSummonLarvaeRenderer, or the cast throws.
     */
    @Override
    public void render(PoseStack poseStack, SpiderMothSummonLarvaeEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        ((SpiderMothSummonLarvaeRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // Vertices go to a buffer fetched from bufferSource for the glow type, not to the
            // buffer parameter, which is tied to the base pass.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
                    bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
