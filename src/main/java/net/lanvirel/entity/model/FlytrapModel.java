/*
 * Tells GeckoLib which model, animation and texture to use for the flytrap entity, and poses its
 * bones each frame. Geo and animation files are taken from the "entity" subfolder when baked there
 * and otherwise from the flat path. The texture location is built from a string the entity
 * reports. handleAnimations wraps GeckoLib's animation pass with BonePoseSupport.restore before
 * and BonePoseSupport.apply after. setCustomAnimations resets bones for a static preview or aims
 * the "plant2" bone along the entity's look direction.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.FlytrapEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class FlytrapModel extends GeoModel<FlytrapEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/venusflytrap.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/venusflytrap.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/venusflytrap.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/venusflytrap.animation.json");

	@Override
	public ResourceLocation getModelResource(FlytrapEntity animatable) {
		// If neither location is baked, the flat one is still returned, unchecked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(FlytrapEntity animatable) {
		String raw = animatable.getTexture();
		// The comparison is case-insensitive, so "DEFAULT" also selects "smalltrap". Untrimmed
		// values such as "default " fall through and later fail parsing.
		if ((raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))) {
			raw = "smalltrap";
		}
		// Namespaced values pass through unchanged, without ".png". "red" becomes
		// "lanvirel:textures/entities/red.png", and "textures/x" becomes "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The condition tests raw, so a value like "lanvirel:red" never gains ".png"; "red.png"
		// keeps its single suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// A value with characters a location rejects, such as uppercase or spaces, makes tryParse
		// return null; the fallback then gives the smalltrap texture.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/smalltrap.png");
	}

	@Override
	public ResourceLocation getAnimationResource(FlytrapEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(FlytrapEntity animatable, long instanceId, AnimationState<FlytrapEntity> animationState) {
		// Head tracking is skipped in every preview, and a non-static preview leaves the animated
		// pose alone.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone with no initial snapshot keeps the pose the animation gave it.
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
		// If the model has no "plant2" bone, or no model data is attached, the bone is left as
		// animated.
		GeoBone head = this.getAnimationProcessor().getBone("plant2");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees become radians: a pitch of 45 gives about 0.785. X and Y overwrite any
				// keyframe values; Z stays as animated.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(FlytrapEntity entity, long instanceId, AnimationState<FlytrapEntity> state, float partialTick) {
		// restore must come before the superclass pass and apply after it, so apply works on bones
		// already posed this frame. The lookup maps a bone name to this model's bone, or to null
		// when it is missing.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
