/*
 * Supplies GeckoLib with the model, animation and texture locations for the long-legs entity, and
 * adjusts its bones on each frame. The model and the animation use the entity/ folder copies when
 * GeckoLib has baked them, and the flat paths otherwise. The texture string from the entity
 * becomes a lanvirel location, with longlegs2 as the default. handleAnimations runs the base
 * animation pass between BonePoseSupport.restore and apply. setCustomAnimations changes bones only
 * during a static preview, and this model has no head tracking.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.LongLegsEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class LongLegsModel extends GeoModel<LongLegsEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/longlegs.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/longlegs.animation.json");
	/**
	 * These flat paths are the fallback when the entity/ paths are absent from the baked caches.
	 */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/longlegs.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/longlegs.animation.json");

	@Override
	public ResourceLocation getModelResource(LongLegsEntity animatable) {
		// The check against the baked-model cache runs on every call.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(LongLegsEntity animatable) {
		String raw = animatable.getTexture();
		// Any case of "default" or "default texture", as well as null or blank, resolves to
		// longlegs2.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "longlegs2";
		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Namespaced ids get neither the lanvirel prefix nor .png. A bare "a" becomes
		// lanvirel:textures/entities/a.png.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null for ids with forbidden characters, such as capitals, and the fixed
		// longlegs2 texture is used in their place.
		var resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/longlegs2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(LongLegsEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(LongLegsEntity animatable, long instanceId, AnimationState<LongLegsEntity> animationState) {
		// A preview that is not static returns with every bone unchanged. Outside preview the
		// method does nothing.
		if (animatable.geckoPreviewActive()) {
			// Static preview holds every bone at its initial pose
			if (animatable.geckoPreviewStatic()) {
				// Rotation, offset and scale of each registered bone are reset from its initial
				// snapshot. Bones with a null snapshot keep their current pose.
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
	public void handleAnimations(LongLegsEntity entity, long instanceId, AnimationState<LongLegsEntity> state, float partialTick) {
		// restore has to run before the base animation pass and apply after it. The lambda gives
		// apply the named bone, or null when no bone has that name.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}

}
