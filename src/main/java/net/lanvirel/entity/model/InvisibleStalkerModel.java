/*
 * Supplies GeckoLib with the model, animation and texture locations for the invisible stalker,
 * which point at the spidermothdweller assets, and adjusts its bones on each frame. The model and
 * the animation use the entity/ folder copies when GeckoLib has baked them, and the flat paths
 * otherwise. The texture string from the entity is turned into a lanvirel location, with a fixed
 * default. handleAnimations runs the base animation pass between BonePoseSupport.restore and
 * apply. setCustomAnimations acts only while a preview is active.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.InvisibleStalkerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class InvisibleStalkerModel extends GeoModel<InvisibleStalkerEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");
	/**
	 * This flat pair is the fallback for when the entity/ paths are missing from the baked caches.
	 */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

	@Override
	public ResourceLocation getModelResource(InvisibleStalkerEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(InvisibleStalkerEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, or either spelling of "default" in any letter case picks the built-in
		// texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "horrormothlowhealthfixed";
		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Ids containing ":" skip both the lanvirel prefix and the .png suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id that ResourceLocation rejects, for example one with capital letters such as
		// "Moth", makes tryParse return null, and the fixed default is used.
		var resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/horrormothlowhealthfixed.png");
	}

	@Override
	public ResourceLocation getAnimationResource(InvisibleStalkerEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(InvisibleStalkerEntity animatable, long instanceId, AnimationState<InvisibleStalkerEntity> animationState) {
		// Outside preview mode the method leaves every bone untouched, and this model has no
		// head-tracking step.
		if (animatable.geckoPreviewActive()) {
			// Static preview holds every bone at its initial pose
			if (animatable.geckoPreviewStatic()) {
				// Rotation, offset and scale of every registered bone are copied from its initial
				// snapshot. Bones without a snapshot are skipped.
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
			return;
		}
	}

	@Override
	public void handleAnimations(InvisibleStalkerEntity entity, long instanceId, AnimationState<InvisibleStalkerEntity> state, float partialTick) {
		// restore has to precede the base pass and apply has to follow it. The lambda gives apply
		// the named bone, or null if the model lacks it.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}

}
