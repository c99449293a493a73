/*
 * Gives the tamed tarantula a glow that depends on which model profile it currently shows. On each
 * call, render maps the entity's profile string to one of four textures. It then passes that
 * texture and a drawing callback to the owning renderer's geckoGlowPass. The callback redraws the
 * same posed baked model with the chosen texture at full brightness, using the renderer's colour.
 * A change of profile therefore changes the glow on the next frame.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.TamedTarantulaRenderer;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Glow layer for the tamed tarantula. The glow follows the model profile, since each profile
 * draws another spider's geometry; the stock tarantula has no glow. Attach it only to a
 * TamedTarantulaRenderer, since render casts to it.
 */
public class TamedTarantulaLayer extends GeoRenderLayer<TamedTarantulaEntity> {
	/**
	 * The fallback glow, returned for a null profile, an empty profile and any profile not listed
	 * in glowTexture.
	 */
	private static final ResourceLocation STOCK_GLOW = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");
	/**
	 * The same image the larva, tiny larva and jumping spider layers use.
	 */
	private static final ResourceLocation WANDER_GLOW = ResourceLocation.parse("lanvirel:textures/entities/spiderlarvaeglow.png");
	private static final ResourceLocation AMBUSH_GLOW = ResourceLocation.parse("lanvirel:textures/entities/spider_ambush_glow.png");
	private static final ResourceLocation WIDOW_GLOW = ResourceLocation.parse("lanvirel:textures/entities/widowglow.png");

	public TamedTarantulaLayer(GeoRenderer<TamedTarantulaEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The comparison is exact and case-sensitive. For example, "spider_recluse" gives AMBUSH_GLOW,
	 * while "Spider_Recluse" falls through to STOCK_GLOW.
	 */
	private static ResourceLocation glowTexture(String profile) {
		// A switch on a null String would throw NullPointerException, so null is replaced with ""
		// first. The empty string then reaches the default branch.
		return switch (profile == null ? "" : profile) {
			case "spiderwander" -> WANDER_GLOW;
			// Two profiles share one glow texture; adding another profile that should glow the
			// same way means adding it to this case.
			case "spider_ambusher", "spider_recluse" -> AMBUSH_GLOW;
			case "spiderwidow" -> WIDOW_GLOW;
			default -> STOCK_GLOW;
		};
	}

	@Override
	public void render(PoseStack poseStack, TamedTarantulaEntity animatable, BakedGeoModel bakedModel, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		// Chosen once per call and captured by the callback, so a single frame never mixes two
		// textures.
		ResourceLocation glow = glowTexture(animatable.getModelProfile());
		((TamedTarantulaRenderer) getRenderer()).geckoGlowPass(glow, () -> {
			// The render type is built from the chosen texture, so each profile's glow goes to a
			// buffer for its own texture.
			RenderType glowRenderType = RenderType.entityCutoutNoCullZOffset(glow);
			// Drawn at FULL_BRIGHT with no overlay; packedLight only affects the tint through
			// getRenderColor.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
					bufferSource.getBuffer(glowRenderType), partialTick, LightTexture.FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
		});
	}
}
