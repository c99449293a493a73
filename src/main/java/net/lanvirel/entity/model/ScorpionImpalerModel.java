/*
 * Gives GeckoLib the geometry, animation and texture for the scorpion impaler entity from its own
 * scorpion_impaler resources. Geometry and animation ids are taken from the entity folder when
 * GeckoLib has baked them and from the root folder otherwise. The texture id is built from the
 * entity's texture string, with a fixed fallback when parsing fails. A static preview resets bones
 * to their initial pose, and BonePoseSupport calls wrap each animation pass.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ScorpionImpalerModel extends GeoModel<ScorpionImpalerEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/scorpion_impaler.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/scorpion_impaler.animation.json");

	/** Fallback if geckolib resources are flattened into root folders. */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/scorpion_impaler.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/scorpion_impaler.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpionImpalerEntity animatable) {
		// The cache is queried on every call, and the flat id is returned without its own check.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpionImpalerEntity animatable) {
		String raw = animatable.getTexture();
		// A null, blank or "default"/"default texture" value (any case) falls back to the
		// scorpion_impaler name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "scorpion_impaler";
		// Bare names gain the namespace, folder and extension. For example, "blue" becomes
		// "lanvirel:textures/entities/blue.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// ".png" is added only to ids this method prefixed, so "textures/entities/blue.png" does
		// not become ".png.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id ResourceLocation rejects, for example "Blue Tail", parses to null, and the fixed
		// scorpion_impaler texture is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/scorpion_impaler.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpionImpalerEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpionImpalerEntity animatable, long instanceId, AnimationState<ScorpionImpalerEntity> animationState) {
		// Preview mode always returns early. The reset only happens when the preview is also
		// static.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone without an initial snapshot keeps whatever the animation pass set.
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
			// Outside preview mode no bone is changed here.
			return;
		}
	}

	@Override
	public void handleAnimations(ScorpionImpalerEntity entity, long instanceId,
			AnimationState<ScorpionImpalerEntity> state, float partialTick) {
		// restore precedes the base GeckoLib pass and apply follows it. apply resolves bone names
		// through this model and gets null for any that are absent.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}

}
