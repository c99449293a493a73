/*
 * Adds a glow pass to the spider snatcher's GeckoLib render. The layer gives the renderer's
 * geckoGlowPass one fixed glow texture and a callback that draws the same baked model, pose and
 * partial tick again with that texture.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderSnatcherRenderer;
import net.lanvirel.entity.SpiderSnatcherEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderSnatcherLayer extends GeoRenderLayer<SpiderSnatcherEntity> {
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/widowglow.png");

    public SpiderSnatcherLayer(GeoRenderer<SpiderSnatcherEntity> entityRenderer) {
        super(entityRenderer);
    }

    /**
     * getRenderer() is cast to SpiderSnatcherRenderer, so this layer only works when it is
     * attached to that renderer; any other renderer throws ClassCastException.
     */
    @Override
    public void render(PoseStack poseStack, SpiderSnatcherEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ((SpiderSnatcherRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
            // A fixed packed light replaces packedLight and NO_OVERLAY drops the hurt tint, so
            // world light does not dim the glow, while its color still follows getRenderColor.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.getBuffer(glowRenderType), partialTick, 15728880, OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
        });
    }
}
