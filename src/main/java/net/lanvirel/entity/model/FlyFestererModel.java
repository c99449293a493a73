/*
 * Tells GeckoLib which model, animation and texture to use for the fly festerer entity, and
 * adjusts its bone pose each frame. Model and animation files are looked for first under an
 * "entity" subfolder and otherwise at the flat path. The texture comes from a string the entity
 * reports. Each frame, handleAnimations runs GeckoLib's own pass between BonePoseSupport.restore
 * and BonePoseSupport.apply, and setCustomAnimations either freezes the bones for a static preview
 * or turns the head toward where the entity looks.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.FlyFestererEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class FlyFestererModel extends GeoModel<FlyFestererEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/flyfesterer.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/flyfesterer.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/flyfesterer.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/flyfesterer.animation.json");

	@Override
	public ResourceLocation getModelResource(FlyFestererEntity animatable) {
		// The flat path is returned without a check of its own, so if neither file is baked,
		// GeckoLib is asked for the flat one.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(FlyFestererEntity animatable) {
		String raw = animatable.getTexture();
		// The string is not trimmed, so " default" misses this test; it becomes
		// "lanvirel:textures/entities/ default.png", whose space tryParse rejects, and the
		// fallback below gives the same texture.
		if ((raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))) {
			raw = "flyfesterer";
		}
		// Namespaced values are kept verbatim, with no ".png" added. "red" becomes
		// "lanvirel:textures/entities/red.png", and "textures/mobs/red" becomes
		// "lanvirel:textures/mobs/red.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The test reads raw, not id, so a namespaced value keeps whatever suffix it had;
		// "red.png" already ends in ".png" and gains nothing.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null rather than throwing on characters a location can't hold, such as
		// uppercase: "Red" is rejected and the hard-coded texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/flyfesterer.png");
	}

	@Override
	public ResourceLocation getAnimationResource(FlyFestererEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(FlyFestererEntity animatable, long instanceId, AnimationState<FlyFestererEntity> animationState) {
		// Any preview, static or not, returns before head tracking, so a moving preview keeps
		// GeckoLib's animated pose.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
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
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Pitch and yaw arrive in degrees and bones take radians, so a 90 degree yaw
				// becomes about 1.5708. Only X and Y are replaced; Z keeps the animated rotation.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(FlyFestererEntity entity, long instanceId, AnimationState<FlyFestererEntity> state, float partialTick) {
		// apply runs after the superclass pass, which also calls setCustomAnimations, so it sees
		// this frame's posed bones; a name the model lacks maps to null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
