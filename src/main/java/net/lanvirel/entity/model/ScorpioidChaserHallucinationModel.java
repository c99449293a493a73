/*
 * Gives GeckoLib the geometry, animation and texture for the chaser hallucination entity. It uses
 * the scorpioidbloodluster geometry and animation files, with a scorpioidchaser texture by
 * default. Geometry and animation ids are chosen on each call from GeckoLib's baked cache, and the
 * texture id is built from the entity's texture string. Each animation pass is wrapped in
 * BonePoseSupport calls, and a static preview returns bones to their initial pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidChaserHallucinationEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ScorpioidChaserHallucinationModel extends GeoModel<ScorpioidChaserHallucinationEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/scorpioidbloodluster.animation.json");

	/** Fallback if geckolib resources are flattened into root folders. */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/scorpioidbloodluster.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpioidChaserHallucinationEntity animatable) {
		// The cache lookup runs on every call. The flat id is returned without a cache check of
		// its own.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpioidChaserHallucinationEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank and case-insensitive "default" or "default texture" values all map to the
		// chaser texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "scorpioidchaser";
		// Namespaced ids are used verbatim. Bare names gain "lanvirel:textures/entities/", so "red"
		// becomes "lanvirel:textures/entities/red.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse gives null for ids that ResourceLocation rejects. "Red Eye" becomes
		// "lanvirel:textures/entities/Red Eye.png", which fails on the capital and the space, so
		// the fixed chaser texture is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/scorpioidchaser.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpioidChaserHallucinationEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpioidChaserHallucinationEntity animatable, long instanceId, AnimationState<ScorpioidChaserHallucinationEntity> animationState) {
		// In preview mode nothing after this block runs, and bones are reset only when the preview
		// is also static.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone without an initial snapshot keeps the pose the animation pass gave
					// it.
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
	}

	@Override
	public void handleAnimations(ScorpioidChaserHallucinationEntity entity, long instanceId,
			AnimationState<ScorpioidChaserHallucinationEntity> state, float partialTick) {
		// restore is called before the base GeckoLib pass and apply after it. apply gets a lookup
		// from a bone name to this model's bone, or null when no bone has that name.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}

}
