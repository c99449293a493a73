/*
 * Supplies the GeckoLib model, animation and texture ids for the mantis mutilator entity and poses
 * its bones each frame. Each resource id prefers the entity subfolder when GeckoLib has baked it.
 * The texture comes from the entity's texture string, and mantismutilator is the default. Outside
 * previews, the head bone follows the look angles, except for yaw while a facing target is set.
 * handleAnimations surrounds GeckoLib's pass with BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class MantisMutilatorModel extends GeoModel<MantisMutilatorEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/mantis.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/mantis.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/mantis.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/mantis.animation.json");

	/**
	 * Falls back to the flat path without checking whether it is baked.
	 */
	public ResourceLocation getModelResource(MantisMutilatorEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	public ResourceLocation getTextureResource(MantisMutilatorEntity animatable) {
		String raw = animatable.getTexture();
		// Matching ignores case, so "Default Texture" also counts as default.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "mantismutilator";
		// "textures/x/a" becomes "lanvirel:textures/x/a.png". A bare name goes under
		// textures/entities. An id with a colon is used unchanged.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// When the built id is invalid for ResourceLocation, for example because it contains an
		// uppercase letter, tryParse gives null and the default png is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/mantismutilator.png");
	}

	public ResourceLocation getAnimationResource(MantisMutilatorEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(MantisMutilatorEntity animatable, long instanceId, AnimationState<MantisMutilatorEntity> animationState) {
		// Every preview skips head tracking through the return below. Only a static preview resets
		// bones to their initial snapshots, which overrides the keyframes already applied in this
		// frame.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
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
		// Head tracking is skipped if the model has no bone named "head" or the state carries no
		// entity model data.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData headData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (headData != null) {
				head.setRotX(headData.headPitch() * Mth.DEG_TO_RAD);
				// A non-null facing target keeps yaw at 0 while pitch still follows. Angles arrive
				// in degrees. For example, a netHeadYaw of 90 becomes 90 × π/180 ≈ 1.571 radians.
				head.setRotY((animatable.ultimateFacingTarget() != null ? 0.0F : headData.netHeadYaw()) * Mth.DEG_TO_RAD);
			}
		}
	}

	@Override
	public void handleAnimations(MantisMutilatorEntity entity, long instanceId, AnimationState<MantisMutilatorEntity> state, float partialTick) {
		// apply sees the final keyframe pose, because it runs after super. Its lookup returns null
		// for a bone name the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
