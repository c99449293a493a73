/*
 * Gives GeckoLib the diabolos geometry and animation and the decimator's texture, which defaults
 * to "diabolos_decimator". The geometry and animation files are chosen by whether the "entity/"
 * copy is in GeckoLib's baked cache. No bone follows the look direction. setCustomAnimations only
 * resets bones in a static preview, and handleAnimations runs GeckoLib's pass between
 * BonePoseSupport restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class DiabolosDecimatorModel extends GeoModel<DiabolosDecimatorEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/diabolos.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/diabolos.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/diabolos.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/diabolos.animation.json");

	@Override
	public ResourceLocation getModelResource(DiabolosDecimatorEntity animatable) {
		// Evaluated on each call against the current baked cache, so reloaded assets can change
		// the result.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(DiabolosDecimatorEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, and "default" or "default texture" in any case all pick the decimator
		// default.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "diabolos_decimator";
		}
		// A name like "alt" becomes "lanvirel:textures/entities/alt.png". An id containing a colon
		// passes through untouched.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only ids without a namespace gain ".png", and only when they lack it, so "alt.png" does
		// not get a second extension.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// tryParse returns null for an id that breaks resource location rules, for example one
		// with uppercase letters, and the default texture covers that case.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/diabolos_decimator.png");
	}

	@Override
	public ResourceLocation getAnimationResource(DiabolosDecimatorEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(DiabolosDecimatorEntity animatable, long instanceId, AnimationState<DiabolosDecimatorEntity> animationState) {
		// A non-static preview goes straight to the return, leaving the animated pose untouched.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone boneInPreview : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snapshotInPreview = boneInPreview.getInitialSnapshot();
					// A bone with a null initial snapshot stays as animated.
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
	}

	@Override
	public void handleAnimations(DiabolosDecimatorEntity entity, long instanceId, AnimationState<DiabolosDecimatorEntity> state, float partialTick) {
		// restore comes first and apply comes last, so apply acts on bones GeckoLib has already
		// posed for this frame.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// getBone gives an Optional, so a name with no matching bone reaches apply as null.
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
