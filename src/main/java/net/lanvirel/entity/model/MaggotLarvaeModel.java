/*
 * Chooses the GeckoLib model, animation and texture ids for the maggot larvae entity and poses its
 * bones each frame. Model and animation ids use the entity subfolder when GeckoLib has baked it,
 * and the flat path otherwise. The texture is built from the entity's own texture string, with
 * maggotlayerstransparent as the default. handleAnimations places GeckoLib's frame pass between
 * BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MaggotLarvaeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class MaggotLarvaeModel extends GeoModel<MaggotLarvaeEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/maggot.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/maggot.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/maggot.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/maggot.animation.json");

	/**
	 * The flat fallback is returned without checking that GeckoLib baked it.
	 */
	public ResourceLocation getModelResource(MaggotLarvaeEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	public ResourceLocation getTextureResource(MaggotLarvaeEntity animatable) {
		String raw = animatable.getTexture();
		// These checks ignore case, so "DEFAULT" also picks the default texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "maggotlayerstransparent";
		// A value with a colon is taken as a full id and never gets .png appended. Example: "red"
		// becomes "lanvirel:textures/entities/red.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null for an id with a space or an uppercase letter, and that case falls
		// back to the default png.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/maggotlayerstransparent.png");
	}

	public ResourceLocation getAnimationResource(MaggotLarvaeEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(MaggotLarvaeEntity animatable, long instanceId, AnimationState<MaggotLarvaeEntity> animationState) {
		// Any preview returns here. Only a static preview also resets the bones.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// GeckoLib calls this from inside super.handleAnimations, after keyframes. Copying
				// each initial snapshot therefore freezes the rest pose. Bones with no snapshot
				// keep their animated values.
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snapshot = bone.getInitialSnapshot();
					if (snapshot == null)
						continue;
					bone.setRotX(snapshot.getRotX());
					bone.setRotY(snapshot.getRotY());
					bone.setRotZ(snapshot.getRotZ());
					bone.setPosX(snapshot.getOffsetX());
					bone.setPosY(snapshot.getOffsetY());
					bone.setPosZ(snapshot.getOffsetZ());
					bone.setScaleX(snapshot.getScaleX());
					bone.setScaleY(snapshot.getScaleY());
					bone.setScaleZ(snapshot.getScaleZ());
				}
			}
			return;
		}
	}

	@Override
	public void handleAnimations(MaggotLarvaeEntity entity, long instanceId, AnimationState<MaggotLarvaeEntity> state, float partialTick) {
		// apply runs after super, so its changes are not replaced by this frame's keyframes. The
		// lookup maps a bone name to this model's GeoBone, or to null when no bone has that name.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
