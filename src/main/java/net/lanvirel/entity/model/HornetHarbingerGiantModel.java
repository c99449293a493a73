/*
 * Tells GeckoLib which model, animation and texture to use for the giant hornet harbinger, and
 * poses its bones each frame. It uses the same hornet geo and animation files as the
 * HornetHarbinger model, but defaults to the "hornetharbinger2" texture. The "entity" subfolder
 * file is used when baked, and the flat path otherwise. handleAnimations runs GeckoLib's pass
 * between BonePoseSupport.restore and BonePoseSupport.apply. setCustomAnimations resets bones for
 * a static preview or aims the head along the entity's look direction.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.HornetHarbingerGiantEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class HornetHarbingerGiantModel extends GeoModel<HornetHarbingerGiantEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/hornet.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/hornet.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/hornet.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/hornet.animation.json");

	@Override
	public ResourceLocation getModelResource(HornetHarbingerGiantEntity animatable) {
		// The flat location is returned unchecked whenever the subfolder model is not baked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(HornetHarbingerGiantEntity animatable) {
		String raw = animatable.getTexture();
		// Case is ignored and whitespace is not: "DEFAULT TEXTURE" matches, while " default"
		// passes through and later fails parsing.
		if ((raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))) {
			raw = "hornetharbinger2";
		}
		// Namespaced values are kept verbatim, with no ".png". "red" becomes
		// "lanvirel:textures/entities/red.png", and "textures/x" becomes "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only raw is tested, so "lanvirel:big" stays without ".png", and "big.png" is not given a
		// second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// For a malformed id such as "Big" (uppercase), tryParse returns null and the
		// hornetharbinger2 texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/hornetharbinger2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(HornetHarbingerGiantEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(HornetHarbingerGiantEntity animatable, long instanceId, AnimationState<HornetHarbingerGiantEntity> animationState) {
		// Every preview returns before head tracking, so a non-static preview shows only the
		// animated pose.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones with no initial snapshot keep their animated values.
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
		// If the model has no "head" bone or no model data is attached, the head stays as
		// animated.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees are turned into radians: a yaw of -30 gives about -0.524. These values
				// replace the keyframe X and Y, and Z is left as animated.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(HornetHarbingerGiantEntity entity, long instanceId, AnimationState<HornetHarbingerGiantEntity> state, float partialTick) {
		// restore comes before the superclass pass and apply after it, so apply works on bones
		// already posed this frame. A bone name the model lacks resolves to null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
