/*
 * Points GeckoLib at the spidermothdweller geometry and animation for DwellerSleepSpawnerEntity
 * and picks its texture from a string the entity reports. Entity-subfolder assets are used when
 * GeckoLib has baked them, and flat-folder ones otherwise. The texture string is normalised into a
 * lanvirel path, with horrormothfixed as default and fallback. Unlike the head-tracking models,
 * setCustomAnimations acts only in a static preview, where it puts bones back to their initial
 * pose. handleAnimations places the library pass between BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class DwellerSleepSpawnerModel extends GeoModel<DwellerSleepSpawnerEntity> {
	/**
	 * Entity-folder paths win when baked, and the flat ones are returned without being checked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

	@Override
	public ResourceLocation getModelResource(DwellerSleepSpawnerEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(DwellerSleepSpawnerEntity animatable) {
		String raw = animatable.getTexture();
		// Case is ignored, so "DEFAULT TEXTURE" maps to horrormothfixed just as null does.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "horrormothfixed";
		}
		// A value with ":" passes through untouched and gets no .png. Otherwise "m" becomes
		// "lanvirel:textures/entities/m.png", and "textures/y/m" becomes "lanvirel:textures/y/m.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Testing the built id keeps "m.png" from becoming "m.png.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// Input that yields an invalid location, for example one with uppercase letters, makes
		// tryParse return null and selects the fixed horrormothfixed path.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/horrormothfixed.png");
	}

	@Override
	public ResourceLocation getAnimationResource(DwellerSleepSpawnerEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(DwellerSleepSpawnerEntity animatable, long instanceId, AnimationState<DwellerSleepSpawnerEntity> animationState) {
		// No head tracking happens here, so outside a static preview the library's pose is left
		// unchanged.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone b : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snap = b.getInitialSnapshot();
					// Bones lacking an initial snapshot keep their current transform.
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
	public void handleAnimations(DwellerSleepSpawnerEntity entity, long instanceId, AnimationState<DwellerSleepSpawnerEntity> state, float partialTick) {
		// Because apply follows the library pass, its bone values override this frame's animation,
		// and the lookup passes null for unknown bone names.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
