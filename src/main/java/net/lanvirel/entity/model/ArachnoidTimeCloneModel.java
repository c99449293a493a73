/*
 * Tells GeckoLib which geometry, animation and texture to use for the time clone, which shares the
 * arachnoid_trisector geometry and animation files, and adjusts its bones each frame. Geometry and
 * animation take the file in the "entity" subfolder when GeckoLib has baked it, and otherwise
 * return the flat path without checking it. BonePoseSupport.restore runs before GeckoLib's
 * animation pass and BonePoseSupport.apply runs after it. A static preview pins every bone to its
 * rest pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ArachnoidTimeCloneModel extends GeoModel<ArachnoidTimeCloneEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/arachnoid_trisector.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/arachnoid_trisector.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/arachnoid_trisector.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/arachnoid_trisector.animation.json");

	@Override
	public ResourceLocation getModelResource(ArachnoidTimeCloneEntity animatable) {
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	/**
	 * Null, blank, "default" or "default texture" (in any case) select the fallback name. A value
	 * with a colon is taken as a full id and left as it is. Any other value gets "lanvirel:" and
	 * "textures/entities/" (unless it already starts with "textures/") and then ".png". For
	 * example, "red" becomes "lanvirel:textures/entities/red.png".
	 */
	@Override
	public ResourceLocation getTextureResource(ArachnoidTimeCloneEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "arachnoid_trisector_fullpower";
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The test uses raw, not id, because id always holds a colon once "lanvirel:" is prefixed.
		// A value such as "red.png" keeps a single suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse gives null for an id that ResourceLocation rejects, such as "Red" with its
		// upper-case letter, and the full-power texture is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/arachnoid_trisector_fullpower.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ArachnoidTimeCloneEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ArachnoidTimeCloneEntity animatable, long instanceId, AnimationState<ArachnoidTimeCloneEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			// Copies each bone's initial snapshot back onto it, so the model holds its rest pose.
			// A bone without a snapshot is left as it is, and a moving preview changes nothing.
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					if (p != null) {
						bone.setRotX(p.getRotX());
						bone.setRotY(p.getRotY());
						bone.setRotZ(p.getRotZ());
						bone.setPosX(p.getOffsetX());
						bone.setPosY(p.getOffsetY());
						bone.setPosZ(p.getOffsetZ());
						bone.setScaleX(p.getScaleX());
						bone.setScaleY(p.getScaleY());
						bone.setScaleZ(p.getScaleZ());
					}
				}
			}
			return;
		}
	}

	@Override
	public void handleAnimations(ArachnoidTimeCloneEntity entity, long instanceId, AnimationState<ArachnoidTimeCloneEntity> state, float partialTick) {
		// restore runs first and apply last, so apply works on the pose this frame's animation
		// pass produced. The lookup passed to apply gives null for an unknown bone name.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
