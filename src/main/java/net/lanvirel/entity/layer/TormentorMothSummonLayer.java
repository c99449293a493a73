/*
 * Renders the tormentor moth summon's glow texture as an extra pass over its GeckoLib model. It
 * hands geckoGlowPass the texture and a callback that re-renders the model unchanged except for
 * render type, light and overlay.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.TormentorMothSummonRenderer;
import net.lanvirel.entity.TormentorMothSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TormentorMothSummonLayer extends GeoRenderLayer<TormentorMothSummonEntity> {
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/tormentmothglow.png");

    public TormentorMothSummonLayer(GeoRenderer<TormentorMothSummonEntity> entityRenderer) {
        super(entityRenderer);
    }

    /**
     * Because of the cast, the layer must be registered on a TormentorMothSummonRenderer, or
     * rendering throws ClassCastException.
     */
    @Override
    public void render(PoseStack poseStack, TormentorMothSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ((TormentorMothSummonRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            // This is a cutout type with no back-face culling and a depth offset, so the glow does
            // not z-fight with the base model drawn at the same depth.
            RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // The fixed light value in place of packedLight keeps the glow's brightness the same
            // whatever the world light is.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
