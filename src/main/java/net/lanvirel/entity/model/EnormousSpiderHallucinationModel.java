/*
 * Resolves the spiderreaper geometry and animation for EnormousSpiderHallucinationEntity and
 * chooses a texture from the entity's texture string. Each asset prefers the entity-subfolder path
 * when GeckoLib's baked cache contains it. The texture string becomes a lanvirel path, defaulting
 * to and falling back on spidermothlarvae. setCustomAnimations only acts in a static preview,
 * restoring initial bone poses, and there is no head tracking. handleAnimations runs the library
 * pass between BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class EnormousSpiderHallucinationModel extends GeoModel<EnormousSpiderHallucinationEntity> {
	/**
	 * Only these entity-folder paths are checked against the cache, and the flat ones are the
	 * unchecked fallback.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderreaper.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderreaper.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderreaper.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderreaper.animation.json");

	@Override
	public ResourceLocation getModelResource(EnormousSpiderHallucinationEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(EnormousSpiderHallucinationEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			// Reached for null, blank, or "default" and "default texture" in any case.
			raw = "spidermothlarvae";
		}
		// Input containing ":" is used as is, with no .png added. "leg" becomes
		// "lanvirel:textures/entities/leg.png", and "textures/z/leg" becomes
		// "lanvirel:textures/z/leg.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Checking id avoids a double suffix when the name already ends in ".png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id that tryParse rejects, such as "Leg" with a capital, returns the spidermothlarvae
		// location instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spidermothlarvae.png");
	}

	@Override
	public ResourceLocation getAnimationResource(EnormousSpiderHallucinationEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(EnormousSpiderHallucinationEntity animatable, long instanceId, AnimationState<EnormousSpiderHallucinationEntity> animationState) {
		// Only a static preview changes bones, and an active non-static preview keeps the animated
		// pose.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone b : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snap = b.getInitialSnapshot();
					// A null snapshot skips that bone, leaving its current values.
					if (snap != null) {
						b.setRotX(snap.getRotX());
						b.setRotY(snap.getRotY());
						b.setRotZ(snap.getRotZ());
						b.setPosX(snap.getOffsetX());
						b.setPosY(snap.getOffsetY());
						b.setPosZ(snap.getOffsetZ());
						b.setScaleX(snap.getScaleX());
						b.setScaleY(snap.getScaleY());
						b.setScaleZ(snap.getScaleZ());
					}
				}
			}
			return;
		}
	}

	@Override
	public void handleAnimations(EnormousSpiderHallucinationEntity entity, long instanceId, AnimationState<EnormousSpiderHallucinationEntity> state, float partialTick) {
		// restore comes before the library pass and apply after it, so its bone changes override
		// this frame's keyframes, and missing bones reach it as null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
