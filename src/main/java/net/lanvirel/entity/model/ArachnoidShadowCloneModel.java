/*
 * Serves GeckoLib assets for the arachnoid shadow clone, reusing the arachnoid trisector geometry
 * and animation with its own texture default. Model and animation choose the entity/ subfolder
 * copy when it is baked and the flat copy otherwise. The texture string expands into a lanvirel
 * id, and "fullshadow" is used when the value is empty or default. Each frame the library's
 * animation pass runs between BonePoseSupport.restore and BonePoseSupport.apply, and afterward the
 * head follows the entity's look unless a preview is active.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class ArachnoidShadowCloneModel extends GeoModel<ArachnoidShadowCloneEntity> {
	/**
	 * These point at the trisector assets, not at clone-specific files; only the texture differs
	 * by default.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/arachnoid_trisector.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/arachnoid_trisector.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/arachnoid_trisector.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/arachnoid_trisector.animation.json");

	@Override
	public ResourceLocation getModelResource(ArachnoidShadowCloneEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ArachnoidShadowCloneEntity animatable) {
		String texture = animatable.getTexture();
		// A null or blank string, or either default keyword in any letter case, becomes
		// "fullshadow".
		if (texture == null || texture.isBlank()
				|| texture.equalsIgnoreCase("default")
				|| texture.equalsIgnoreCase("default texture"))
			texture = "fullshadow";
		// A bare name becomes lanvirel:textures/entities/<name>.png, e.g. "dark" gives
		// "lanvirel:textures/entities/dark.png". "textures/..." keeps its own path, and an id with
		// ":" is used as given.
		String id = texture.contains(":") ? texture : "lanvirel:" + (texture.startsWith("textures/") ? texture : "textures/entities/" + texture);
		if (!texture.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// If the id does not parse, for example because the name contains an uppercase letter, the
		// fullshadow texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/fullshadow.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ArachnoidShadowCloneEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ArachnoidShadowCloneEntity animatable, long instanceId, AnimationState<ArachnoidShadowCloneEntity> animationState) {
		// A preview returns before the head code. A static preview also copies every registered
		// bone's initial snapshot back into rotation, offset and scale, so the model holds its
		// rest pose.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot initial = bone.getInitialSnapshot();
					if (initial != null) {
						bone.setRotX(initial.getRotX());
						bone.setRotY(initial.getRotY());
						bone.setRotZ(initial.getRotZ());
						bone.setPosX(initial.getOffsetX());
						bone.setPosY(initial.getOffsetY());
						bone.setPosZ(initial.getOffsetZ());
						bone.setScaleX(initial.getScaleX());
						bone.setScaleY(initial.getScaleY());
						bone.setScaleZ(initial.getScaleZ());
					}
				}
			}
			return;
		}
		// Without a "head" bone or without entity model data, no look rotation is applied.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Values are converted from degrees to radians, so a 30° pitch sets rotation X to
				// about 0.524.
				head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
				head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}
	@Override
	public void handleAnimations(net.lanvirel.entity.ArachnoidShadowCloneEntity entity, long instanceId, software.bernie.geckolib.animation.AnimationState<net.lanvirel.entity.ArachnoidShadowCloneEntity> state, float partialTick) {
		// restore precedes and apply follows the superclass pass; bone names the model lacks reach
		// apply as null.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, b -> this.getBone(b).orElse(null));
	}
}
