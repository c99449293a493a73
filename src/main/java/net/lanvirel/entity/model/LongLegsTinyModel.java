/*
 * Supplies GeckoLib with the model, animation and texture locations for the tiny long-legs entity,
 * and adjusts its bones on each frame. The model and the animation each use the entity/ folder
 * copy if GeckoLib has baked it, and otherwise the flat path. The texture string from the entity
 * becomes a lanvirel location, with longlegs2 as the default. handleAnimations places the base
 * animation pass between BonePoseSupport.restore and apply. setCustomAnimations acts only in a
 * static preview, and there is no head tracking.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.LongLegsTinyEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/** Uses the same Gecko assets as {@link LongLegsModel}. */
public class LongLegsTinyModel extends GeoModel<LongLegsTinyEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/longlegs.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/longlegs.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/longlegs.geo.json");
	/**
	 * The flat paths serve as the fallback when the entity/ variants are not baked.
	 */
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/longlegs.animation.json");

	@Override
	public ResourceLocation getModelResource(LongLegsTinyEntity animatable) {
		// The baked-model cache decides the path on every call.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(LongLegsTinyEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, or "default" or "default texture" in any letter case falls back to
		// longlegs2.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "longlegs2";
		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only names without ":" get the prefix and the .png suffix. "textures/b" becomes
		// lanvirel:textures/b.png.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An unparsable id, for example "Big Legs" with a space and capitals, makes tryParse
		// return null, and the fixed longlegs2 texture is returned.
		var resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/longlegs2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(LongLegsTinyEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(LongLegsTinyEntity animatable, long instanceId, AnimationState<LongLegsTinyEntity> animationState) {
		// Outside a static preview, no bone is changed by this method.
		if (animatable.geckoPreviewActive()) {
			// Static preview holds every bone at its initial pose
			if (animatable.geckoPreviewStatic()) {
				// Each registered bone is restored to the rotation, offset and scale of its
				// initial snapshot. A bone without a snapshot keeps its current values.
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
	public void handleAnimations(LongLegsTinyEntity entity, long instanceId, AnimationState<LongLegsTinyEntity> state, float partialTick) {
		// restore precedes the base pass and apply follows it. Bone names are resolved through
		// getBone, with null for names the model does not have.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}

}
