/*
 * Resolves the GeckoLib resources for the millipede marauder entity and poses its bones each
 * frame. Model and animation ids use the entity subfolder once GeckoLib has baked it, and the flat
 * path otherwise. The texture string stored on the entity is normalized into a lanvirel id, and
 * millipede is the default. Outside previews, a bone named "look" rather than "head" turns with
 * the entity's view. The frame pass runs between BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MillipedeMarauderEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class MillipedeMarauderModel extends GeoModel<MillipedeMarauderEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/millipede.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/millipede.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/millipede.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/millipede.animation.json");

	/**
	 * The flat id is used whether or not GeckoLib baked it.
	 */
	public ResourceLocation getModelResource(MillipedeMarauderEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	public ResourceLocation getTextureResource(MillipedeMarauderEntity animatable) {
		String raw = animatable.getTexture();
		// Case is ignored, so "Default" is treated as empty.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "millipede";
		// Only ids without a namespace get the lanvirel prefix and a .png suffix. Example: "dark"
		// becomes "lanvirel:textures/entities/dark.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse does not throw. An invalid id, such as one with a space, yields null and the
		// millipede png.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/millipede.png");
	}

	public ResourceLocation getAnimationResource(MillipedeMarauderEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(MillipedeMarauderEntity animatable, long instanceId, AnimationState<MillipedeMarauderEntity> animationState) {
		// All previews return before look tracking. A static one first sets each bone back to its
		// initial snapshot. Because GeckoLib calls this after applying keyframes, that holds the
		// rest pose.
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
		// The look bone is left alone when it is missing or when the state has no entity model
		// data.
		GeoBone head = this.getAnimationProcessor().getBone("look");
		if (head != null) {
			EntityModelData headData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (headData != null) {
				// Degrees become radians. For example, a pitch of 30 gives about 0.524.
				head.setRotX(headData.headPitch() * Mth.DEG_TO_RAD);
				head.setRotY(headData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	@Override
	public void handleAnimations(MillipedeMarauderEntity entity, long instanceId, AnimationState<MillipedeMarauderEntity> state, float partialTick) {
		// restore comes before GeckoLib's pass and apply after it, so apply's changes survive this
		// frame's keyframes. The lookup returns null for an unknown bone name.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
