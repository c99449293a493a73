/*
 * Supplies GeckoLib with the beetle bulwark's rhinobeetle geometry, animation and texture
 * locations and adjusts its bones each frame. Geometry and animation prefer the baked file in the
 * "entity" subfolder and otherwise fall back to the flat path. The texture comes from the entity's
 * texture string, with scarab2 as its default. BonePoseSupport wraps GeckoLib's animation pass,
 * and a static preview holds every bone at its rest pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.BeetleBulwarkEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class BeetleBulwarkModel extends GeoModel<BeetleBulwarkEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/rhinobeetle.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/rhinobeetle.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/rhinobeetle.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/rhinobeetle.animation.json");

	@Override
	public ResourceLocation getModelResource(BeetleBulwarkEntity animatable) {
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	/**
	 * Default markers (null, blank, "default", "default texture", any case) become "scarab2".
	 * Values with ':' pass through untouched. Others are rooted at "lanvirel:textures/entities/"
	 * unless they start with "textures/", and ".png" is added if missing.
	 */
	@Override
	public ResourceLocation getTextureResource(BeetleBulwarkEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "scarab2";
		// For example, "textures/shell" becomes "lanvirel:textures/shell" and then gains ".png",
		// while "gold" becomes "lanvirel:textures/entities/gold.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The test uses raw, not id, because the built id always contains the colon from
		// "lanvirel:".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// This is used when tryParse returns null, as for "Gold", whose upper-case letter
		// ResourceLocation does not allow.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/scarab2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(BeetleBulwarkEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(BeetleBulwarkEntity animatable, long instanceId, AnimationState<BeetleBulwarkEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Writes the rotation, offset and scale of each bone's initial snapshot back onto
				// it. A moving preview skips this and still returns below.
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
	public void handleAnimations(BeetleBulwarkEntity entity, long instanceId, AnimationState<BeetleBulwarkEntity> state, float partialTick) {
		// The order matters: apply runs after the superclass pass, so it sees this frame's
		// animated pose.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
