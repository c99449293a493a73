/*
 * Builds memoised render types that draw item and GUI models either full-bright or as a glowing
 * cutout, and loads the shader the cutout variant needs. Extending RenderType gives access to its
 * protected shard constants and create method, and the private constructor stops any instance
 * being made. register loads the custom shader when shaders are registered, and cutoutGlow falls
 * back to vanilla's cutout type whenever that shader is not loaded.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public abstract class GuiItemLighting extends RenderType {
	/**
	 * One type per texture, created on first use and reused after: eyes shader, translucent
	 * blending and no culling, so the texture draws without world lighting.
	 */
	private static final Function<ResourceLocation, RenderType> UNLIT = Util.memoize(texture -> RenderType
			.create(
					"geckorenderer_gui_unlit",
					DefaultVertexFormat.NEW_ENTITY,
					VertexFormat.Mode.QUADS,
					1536,
					false,
					true,
					CompositeState.builder()
							.setShaderState(RENDERTYPE_EYES_SHADER)
							.setTextureState(new TextureStateShard(texture, false, false))
							.setTransparencyState(TRANSLUCENT_TRANSPARENCY)
							.setCullState(NO_CULL)
							.createCompositeState(false)
			));

	private static ShaderInstance cutoutShader;

	/**
	 * The shader shard reads cutoutShader through a supplier at draw time, so a newly loaded
	 * instance is used, and view-offset layering draws it slightly toward the camera.
	 */
	private static final Function<ResourceLocation, RenderType> CUTOUT_GLOW = Util.memoize(texture -> RenderType.create(
			"geckorenderer_item_glow_cutout",
			DefaultVertexFormat.NEW_ENTITY,
			VertexFormat.Mode.QUADS,
			1536,
			false,
			false,
			CompositeState.builder()
					.setShaderState(new ShaderStateShard(() -> cutoutShader))
					.setTextureState(new TextureStateShard(texture, false, false))
					.setLayeringState(VIEW_OFFSET_Z_LAYERING)
					.setCullState(NO_CULL)
					.createCompositeState(false)
	));

	@SubscribeEvent
	public static void register(RegisterShadersEvent event) {
		// Cleared first so that if loading fails, cutoutGlow uses the vanilla fallback instead of
		// a shader left over from an earlier load.
		cutoutShader = null;
		try {
			event.registerShader(new ShaderInstance(
					event.getResourceProvider(),
					ResourceLocation.fromNamespaceAndPath("lanvirel", "gecko_item_glow_cutout"),
					DefaultVertexFormat.NEW_ENTITY
			), shader -> cutoutShader = shader);
		} catch (IOException failure) {
			LogUtils.getLogger().warn("Could not load the animated-item glow shader", failure);
		}
	}

	public static RenderType cutoutGlow(ResourceLocation texture) {
		return cutoutShader == null
				? RenderType.entityCutoutNoCullZOffset(texture)
				: CUTOUT_GLOW.apply(texture);
	}

	/**
	 * The translucent glow uses the same full-bright type as fullBright.
	 */
	public static RenderType translucentGlow(ResourceLocation texture) {
		return fullBright(texture);
	}

	private GuiItemLighting() {
		super("geckorenderer_gui_unlit", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
				() -> {}, () -> {});
	}

	public static RenderType fullBright(ResourceLocation texture) {
		return UNLIT.apply(texture);
	}
}
