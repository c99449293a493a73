/*
 * Supplies GeckoLib with the model, animation and texture locations for a StickBugEntity and
 * adjusts its bones each frame. Model and animation locations prefer the entity/ subfolder when
 * GeckoLib has baked it and otherwise use the flat path, and the texture is derived from the
 * entity's own texture string. Each frame handleAnimations calls BonePoseSupport.restore, then
 * GeckoLib's processing, which reaches setCustomAnimations, then BonePoseSupport.apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.StickBugEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class StickBugModel extends GeoModel<StickBugEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/stickbug.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/stickbug.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/stickbug.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/stickbug.animation.json");

	@Override
	public ResourceLocation getModelResource(StickBugEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(StickBugEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" and "default texture" in any letter case all mean the stock
		// stickbug texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "stickbug";
		// Namespaced ids are used as-is; bare names resolve under lanvirel:textures/entities/
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only bare names get .png appended. "textures/x" stays under textures/ as
		// lanvirel:textures/x.png.
		if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
		// Where the id is not a valid resource location, for example one holding a space, tryParse
		// gives null and the stock texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/stickbug.png");
	}

	@Override
	public ResourceLocation getAnimationResource(StickBugEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(StickBugEntity animatable, long instanceId, AnimationState<StickBugEntity> animationState) {
		// Outside a preview the animated pose is left as processed.
		if (!animatable.geckoPreviewActive()) return;
		// Static preview: reset every bone to its initial pose
		if (animatable.geckoPreviewStatic()) {
			// Each registered bone gets its initial rotation, offset and scale back, and bones
			// with no initial snapshot keep the animated values.
			for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
				BoneSnapshot s = bone.getInitialSnapshot();
				if (s != null) {
					bone.setRotX(s.getRotX());
					bone.setRotY(s.getRotY());
					bone.setRotZ(s.getRotZ());
					bone.setPosX(s.getOffsetX());
					bone.setPosY(s.getOffsetY());
					bone.setPosZ(s.getOffsetZ());
					bone.setScaleX(s.getScaleX());
					bone.setScaleY(s.getScaleY());
					bone.setScaleZ(s.getScaleZ());
				}
			}
		}
	}

	@Override
	public void handleAnimations(StickBugEntity entity, long instanceId, AnimationState<StickBugEntity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// The lambda turns a bone name into its GeoBone, or into null when the model has no bone
		// by that name.
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
