/*
 * Resolves geometry, animation and texture for the blood worm and turns its "bend" bone by the
 * entity's head angles. Geometry and animation prefer the baked file in the "entity" subfolder,
 * and otherwise use the flat path. Outside a preview, setCustomAnimations applies head pitch and
 * yaw to "bend"; during a preview it either restores rest poses or does nothing. handleAnimations
 * calls BonePoseSupport.restore before GeckoLib's pass and BonePoseSupport.apply after it.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.BloodWormEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class BloodWormModel extends GeoModel<BloodWormEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/bloodworm.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/bloodworm.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/bloodworm.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/bloodworm.animation.json");

	@Override
	public ResourceLocation getModelResource(BloodWormEntity animatable) {
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	/**
	 * Null, blank, "default" or "default texture" (any case) become "bloodworm". An id with ':' is
	 * kept whole. Otherwise the value is prefixed with "lanvirel:" and, unless it starts with
	 * "textures/", "textures/entities/", and then ".png" is appended if missing.
	 */
	@Override
	public ResourceLocation getTextureResource(BloodWormEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "bloodworm";
		// For example, "textures/pale" becomes "lanvirel:textures/pale.png", and "minecraft:x" is
		// passed through with no ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// This is the fallback for ids that tryParse rejects, such as any with an upper-case
		// letter.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/bloodworm.png");
	}

	@Override
	public ResourceLocation getAnimationResource(BloodWormEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(BloodWormEntity animatable, long instanceId, AnimationState<BloodWormEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Copies the initial rotation, offset and scale onto every bone that has a
				// snapshot.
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
			// Returning here keeps the head turn below out of any preview.
			return;
		}
		// If the model has no "bend" bone, or the state carries no entity model data, no head turn
		// is applied.
		GeoBone head = this.getAnimationProcessor().getBone("bend");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// EntityModelData gives degrees and bones take radians, so each angle is scaled by
				// DEG_TO_RAD; a 90 degree pitch becomes about 1.571 radians. These values replace
				// the animated rotation rather than adding to it.
				head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
				head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	@Override
	public void handleAnimations(BloodWormEntity entity, long instanceId, AnimationState<BloodWormEntity> state, float partialTick) {
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
