/*
 * Gives GeckoLib the geometry, animation and texture for the crab larvae and adjusts its bones
 * each frame. It loads the same crab constrictor geometry and animation files as
 * CrabConstrictorModel, using the baked "entity/" copies when they exist. Its default texture is
 * "crablarvae". GeckoLib's pass in handleAnimations ends in setCustomAnimations and runs between
 * BonePoseSupport restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.CrabLarvaeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class CrabLarvaeModel extends GeoModel<CrabLarvaeEntity> {
	/**
	 * These files are shared with the constrictor model, so editing them changes both creatures.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/crabconstrictor.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/crabconstrictor.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/crabconstrictor.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/crabconstrictor.animation.json");

	@Override
	public ResourceLocation getModelResource(CrabLarvaeEntity animatable) {
		// Evaluated on each call; the flat path is returned without checking the cache.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(CrabLarvaeEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, and either spelling of "default" in any case all select "crablarvae".
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "crablarvae";
		// A name like "small" becomes "lanvirel:textures/entities/small.png". A "textures/..." path
		// only gains the namespace, and a namespaced id is kept unchanged.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only input without a namespace gains ".png", so "textures/small" ends as
		// "lanvirel:textures/small.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// A malformed id, for example one with a space, makes tryParse return null, and the fixed
		// larvae texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/crablarvae.png");
	}

	@Override
	public ResourceLocation getAnimationResource(CrabLarvaeEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(CrabLarvaeEntity animatable, long instanceId, AnimationState<CrabLarvaeEntity> animationState) {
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
		// The "claws" bone takes the look angles; if that bone or the entity model data is
		// missing, nothing changes.
		GeoBone head = this.getAnimationProcessor().getBone("claws");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// A pitch of 45 degrees becomes 45 × π/180 ≈ 0.785 radians.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				// Yaw is set to zero whenever ultimateFacingTarget is non-null.
				head.setRotY((animatable.ultimateFacingTarget() != null ? 0F : entityData.netHeadYaw()) * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(CrabLarvaeEntity entity, long instanceId, AnimationState<CrabLarvaeEntity> state, float partialTick) {
		// restore comes before this frame's GeckoLib pose and apply comes after it, so the
		// keyframes do not overwrite apply's changes.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
