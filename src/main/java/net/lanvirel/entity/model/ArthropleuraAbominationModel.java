/*
 * Maps the arthropleura abomination to its arthropleura_head geometry and animation files, and to
 * a texture derived from the entity's texture string, and adjusts its bones each frame. For
 * geometry and animation, the file in the "entity" subfolder wins if GeckoLib has baked it;
 * otherwise the flat path is returned. Each frame calls BonePoseSupport.restore, then GeckoLib's
 * own handling, then BonePoseSupport.apply. setCustomAnimations freezes the bones at their rest
 * pose during a static preview.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ArthropleuraAbominationModel extends GeoModel<ArthropleuraAbominationEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/arthropleura_head.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/arthropleura_head.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/arthropleura_head.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/arthropleura_head.animation.json");

	@Override
	public ResourceLocation getModelResource(ArthropleuraAbominationEntity animatable) {
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	/**
	 * Null, blank, "default" or "default texture" (any case) map to "arthropleura". A namespaced
	 * value containing ':' is kept verbatim. Bare names are placed under
	 * "lanvirel:textures/entities/", or under "lanvirel:" alone if they already start with
	 * "textures/", and ".png" is appended when it is absent. For example, "pale" becomes
	 * "lanvirel:textures/entities/pale.png".
	 */
	@Override
	public ResourceLocation getTextureResource(ArthropleuraAbominationEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "arthropleura";
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Worked case: "textures/misc/x" keeps its folder and becomes
		// "lanvirel:textures/misc/x.png". A value with ':' never gets ".png", so
		// "lanvirel:textures/entities/pale" stays without an extension.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// This is reached when tryParse rejects the built id, for example a name with a space or
		// an upper-case letter.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/arthropleura.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ArthropleuraAbominationEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ArthropleuraAbominationEntity animatable, long instanceId, AnimationState<ArthropleuraAbominationEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Restores rotation, offset and scale from each bone's initial snapshot. A null
				// snapshot leaves that bone alone.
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
	public void handleAnimations(ArthropleuraAbominationEntity entity, long instanceId, AnimationState<ArthropleuraAbominationEntity> state, float partialTick) {
		// restore comes before the superclass pass and apply comes after it. The lookup given to
		// apply turns a missing bone into null rather than an empty Optional.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
