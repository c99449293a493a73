/*
 * Gives GeckoLib the geometry, animation and texture for the clone entity, all drawn from the
 * scorpioidbloodluster resources by default. Geometry and animation ids prefer the entity-folder
 * path whenever GeckoLib has baked it. Outside preview mode the head bone tracks the entity's
 * pitch and yaw, while a static preview resets bones to their initial pose. Each animation pass is
 * wrapped in BonePoseSupport restore and apply calls.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidCloneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class ScorpioidCloneModel extends GeoModel<ScorpioidCloneEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/scorpioidbloodluster.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/scorpioidbloodluster.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpioidCloneEntity animatable) {
		// If the entity-folder model is not in the baked map, the root-folder id is returned
		// unchecked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpioidCloneEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" and "default texture" (any case) all fall back to the
		// scorpioidbloodluster name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "scorpioidbloodluster";
		// A bare name such as "grey" becomes "lanvirel:textures/entities/grey", and ".png" is
		// added below. An id that already contains a colon skips both steps.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id with characters ResourceLocation refuses, such as uppercase letters, parses to
		// null and selects the fixed scorpioidbloodluster texture.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/scorpioidbloodluster.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpioidCloneEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpioidCloneEntity animatable, long instanceId, AnimationState<ScorpioidCloneEntity> animationState) {
		// Preview mode returns before the head logic, so a previewed clone never follows a look
		// direction.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones with no initial snapshot are left as the animation pass set them.
					if (p == null)
						continue;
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
			return;
		}
		// A model without a bone named "head" skips head tracking entirely.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			// Without entity model data in the state there is no pitch or yaw to apply, so the
			// head is left alone.
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees are converted to radians, so a pitch of 45 becomes about 0.785. X and Y
				// rotation are overwritten, replacing any keyframed value on those axes.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(ScorpioidCloneEntity entity, long instanceId, AnimationState<ScorpioidCloneEntity> state, float partialTick) {
		// restore precedes the base GeckoLib pass and apply follows it. apply's lookup yields null
		// for bone names this model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}

}
