/*
 * Tells GeckoLib where the web funnel's geometry, animations and texture live, and adjusts its
 * bones each frame. For geometry and animations, it prefers the files under an entity subfolder
 * once GeckoLib has baked them, and falls back to the flat paths otherwise. The texture comes from
 * the entity's getTexture string, normalised into a lanvirel texture id. handleAnimations wraps
 * GeckoLib's keyframe pass between BonePoseSupport.restore and BonePoseSupport.apply.
 * setCustomAnimations puts bones back to their initial snapshot while the entity is in a static
 * preview.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.WebFunnelEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Model for WebFunnelEntity, drawn from the webfunnel asset set.
 */
public class WebFunnelModel extends GeoModel<WebFunnelEntity> {
	/**
	 * The subfolder variants, chosen whenever GeckoLib's cache holds them.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/webfunnel.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/webfunnel.animation.json");
	/**
	 * The fallbacks, returned without checking that they exist.
	 */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/webfunnel.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/webfunnel.animation.json");

	/**
	 * The baked-model cache is checked on every call. Before resources are loaded, or after a
	 * reload that drops MODEL_ENTITY, the result is MODEL_FLAT.
	 */
	@Override
	public ResourceLocation getModelResource(WebFunnelEntity animatable) {
		// The geo/entity path wins once baked; the flat path is returned unchecked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
			return MODEL_ENTITY;
		}
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(WebFunnelEntity animatable) {
		// Read on every frame, so a change to the entity's texture string shows up on the next
		// render.
		String raw = animatable.getTexture();
		// Null, blank, "default" and "default texture" (any case) use the stock texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "webfunnel";
		}
		// A namespaced id is kept as is; otherwise "torn" becomes
		// "lanvirel:textures/entities/torn.png".
		String id = raw.contains(":")
				? raw
				: "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Namespaced ids never get ".png" appended.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		// tryParse gives null for invalid characters, so the fixed default is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// The fallback is a fixed id made of valid characters, so this branch returns the stock
		// web funnel texture.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/webfunnel.png");
	}

	/**
	 * Resolved the same way as the model: the subfolder animation file wins whenever GeckoLib has
	 * baked it, and otherwise ANIM_FLAT is returned unchecked.
	 */
	@Override
	public ResourceLocation getAnimationResource(WebFunnelEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
			return ANIM_ENTITY;
		}
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(WebFunnelEntity animatable, long instanceId, AnimationState<WebFunnelEntity> animationState) {
		// During any preview the method returns here. A moving preview keeps the pose from the
		// keyframe pass, and outside a preview this method changes nothing.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// A static preview resets each registered bone to its initial snapshot; bones
				// lacking one are left alone.
				for (GeoBone b : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = b.getInitialSnapshot();
					if (p != null) {
						b.setRotX(p.getRotX());
						b.setRotY(p.getRotY());
						b.setRotZ(p.getRotZ());
						// A snapshot's offsets are written through the position setters, which
						// restores the bone's resting translation.
						b.setPosX(p.getOffsetX());
						b.setPosY(p.getOffsetY());
						b.setPosZ(p.getOffsetZ());
						b.setScaleX(p.getScaleX());
						b.setScaleY(p.getScaleY());
						b.setScaleZ(p.getScaleZ());
					}
				}
			}
			return;
		}
	}

	/**
	 * The steps run in a fixed order: restore, then GeckoLib's keyframe pass, then apply. apply
	 * receives a lookup that turns a bone name into the bone, or null when the model has no bone
	 * of that name.
	 */
	@Override
	public void handleAnimations(WebFunnelEntity entity, long instanceId, AnimationState<WebFunnelEntity> state, float partialTick) {
		// restore runs before the keyframe pass on every frame.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// This runs after the keyframe pass so that pass cannot overwrite it; unknown bone names
		// give null.
		BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}
}
