/*
 * Gives the matriarch a glow by drawing its baked GeckoLib model a second time with a separate
 * texture. render only hands a callback to the renderer's geckoGlowPass. That callback does the
 * redraw at full brightness with no hurt overlay, into a buffer for its own render type.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.SpiderMatriarchRenderer;
import net.lanvirel.entity.SpiderMatriarchEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMatriarchLayer extends GeoRenderLayer<SpiderMatriarchEntity> {

    /**
     * Static, so the location is parsed once when the class loads; a malformed string would fail
     * class initialisation.
     */
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.parse("lanvirel:textures/entities/matriarch_glow.png");

    public SpiderMatriarchLayer(GeoRenderer<SpiderMatriarchEntity> entityRenderer) {
        super(entityRenderer);
    }

    /**
     * The cast ties this layer to SpiderMatriarchRenderer; if it is attached to any other
     * GeoRenderer, render throws ClassCastException.
     */
    @Override
    public void render(PoseStack poseStack, SpiderMatriarchEntity animatable, BakedGeoModel bakedModel,
								   RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
								   int packedLight, int packedOverlay) {

					((SpiderMatriarchRenderer)getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
						RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(GLOW_TEXTURE);
						getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
								bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
								OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
					});
				}
}
