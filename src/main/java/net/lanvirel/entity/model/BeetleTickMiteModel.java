/*
 * Resolves geometry, animation and texture ids for the beetle tick mite and post-processes its
 * bones. Geometry and animation return the file in the "entity" subfolder when GeckoLib's baked
 * cache holds it, and the flat path otherwise. Texture ids are built from the entity's texture
 * string. Each frame runs BonePoseSupport.restore, then GeckoLib's handling, then
 * BonePoseSupport.apply, and a static preview snaps all bones to their rest pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.BeetleTickMiteEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class BeetleTickMiteModel extends GeoModel<BeetleTickMiteEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/beetletickmite.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/beetletickmite.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/beetletickmite.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/beetletickmite.animation.json");

	@Override
	public ResourceLocation getModelResource(BeetleTickMiteEntity animatable) {
		// The baked maps are queried on every call, so no location is cached in this class.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	/**
	 * Null, blank, "default" and "default texture" (case-insensitive) select "beetletickmite". An
	 * id with ':' is used as given. Otherwise "lanvirel:" is prefixed, along with
	 * "textures/entities/" unless the value starts with "textures/", and ".png" is appended if
	 * absent. For example, "dark" becomes "lanvirel:textures/entities/dark.png".
	 */
	@Override
	public ResourceLocation getTextureResource(BeetleTickMiteEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "beetletickmite";
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The colon test uses raw because id gains a colon from "lanvirel:". A value such as
		// "dark.png" is not given a second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// This is reached when tryParse rejects the built id, for example "dark mode" with its
		// space.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/beetletickmite.png");
	}

	@Override
	public ResourceLocation getAnimationResource(BeetleTickMiteEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(BeetleTickMiteEntity animatable, long instanceId, AnimationState<BeetleTickMiteEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Resets each registered bone from its initial snapshot. Bones that lack a
				// snapshot are skipped.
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
			// A moving preview reaches here too and leaves the animated pose as it is.
			return;
		}
	}

	@Override
	public void handleAnimations(BeetleTickMiteEntity entity, long instanceId, AnimationState<BeetleTickMiteEntity> state, float partialTick) {
		// apply follows the superclass pass, so its changes sit on top of this frame's animation.
		// getBone(name).orElse(null) hands apply null for an unknown bone.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
