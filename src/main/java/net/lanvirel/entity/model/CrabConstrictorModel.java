/*
 * Gives GeckoLib the geometry, animation and texture for the crab constrictor and adjusts its
 * bones each frame. Geometry and animation use a baked file under an "entity/" folder when there
 * is one, and the flat path otherwise. The texture comes from a name the entity reports.
 * handleAnimations runs GeckoLib's pass, which ends in setCustomAnimations, between the
 * BonePoseSupport restore and apply calls.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.CrabConstrictorEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class CrabConstrictorModel extends GeoModel<CrabConstrictorEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/crabconstrictor.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/crabconstrictor.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/crabconstrictor.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/crabconstrictor.animation.json");

	@Override
	public ResourceLocation getModelResource(CrabConstrictorEntity animatable) {
		// Checked against the baked cache on every call, so the choice follows the assets loaded
		// at that moment.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(CrabConstrictorEntity animatable) {
		String raw = animatable.getTexture();
		// The match ignores case, so "DEFAULT" also falls back to "crabconstrictor".
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "crabconstrictor";
		// A bare name becomes a full id, so "crab_red" gives
		// "lanvirel:textures/entities/crab_red.png". An id with a colon is used as written, with no
		// .png added.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// tryParse returns null rather than throwing when the id has characters a resource
		// location rejects, such as a space or an uppercase letter, and the fixed default is used
		// then.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/crabconstrictor.png");
	}

	@Override
	public ResourceLocation getAnimationResource(CrabConstrictorEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(CrabConstrictorEntity animatable, long instanceId, AnimationState<CrabConstrictorEntity> animationState) {
		// Any preview returns before the claw rotation, so a moving preview shows only the
		// keyframe pose.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone boneInPreview : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snapshotInPreview = boneInPreview.getInitialSnapshot();
					if (snapshotInPreview != null) {
						boneInPreview.setRotX(snapshotInPreview.getRotX());
						boneInPreview.setRotY(snapshotInPreview.getRotY());
						boneInPreview.setRotZ(snapshotInPreview.getRotZ());
						boneInPreview.setPosX(snapshotInPreview.getOffsetX());
						boneInPreview.setPosY(snapshotInPreview.getOffsetY());
						boneInPreview.setPosZ(snapshotInPreview.getOffsetZ());
						boneInPreview.setScaleX(snapshotInPreview.getScaleX());
						boneInPreview.setScaleY(snapshotInPreview.getScaleY());
						boneInPreview.setScaleZ(snapshotInPreview.getScaleZ());
					}
				}
			}
			return;
		}
		// If the model has no "claws" bone or the state carries no entity data, the animated pose
		// is left alone.
		GeoBone head = this.getAnimationProcessor().getBone("claws");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees become radians here, so a pitch of 90 gives about 1.571.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				// A non-null ultimateFacingTarget forces yaw to 0, which leaves only pitch
				// following the look.
				head.setRotY((animatable.ultimateFacingTarget() != null ? 0F : entityData.netHeadYaw()) * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(CrabConstrictorEntity entity, long instanceId, AnimationState<CrabConstrictorEntity> state, float partialTick) {
		// restore runs before GeckoLib poses this frame and apply runs after it, so apply works on
		// top of both the keyframes and setCustomAnimations.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
