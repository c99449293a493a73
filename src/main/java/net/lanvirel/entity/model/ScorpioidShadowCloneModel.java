/*
 * Gives GeckoLib the geometry, animation and texture for the shadow clone entity, using the
 * scorpioidbloodluster resources by default. Geometry and animation ids prefer the entity-folder
 * path found in GeckoLib's baked cache and otherwise use the root-folder path. The texture id
 * comes from the entity's texture string. A static preview restores registered bones to their
 * initial pose, and each animation pass runs between BonePoseSupport restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ScorpioidShadowCloneModel extends GeoModel<ScorpioidShadowCloneEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/scorpioidbloodluster.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/scorpioidbloodluster.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpioidShadowCloneEntity animatable) {
		// The root-folder id is used whenever the entity-folder id is not baked, with no check
		// that it is baked either.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpioidShadowCloneEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank and case-insensitive "default" or "default texture" values select the
		// scorpioidbloodluster name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "scorpioidbloodluster";
		// A colon anywhere marks the id as complete. For example, "lanvirel:textures/a.png" is
		// passed through with no prefix or suffix added.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only ids built here gain ".png". "textures/entities/dark.png" is left as is, while
		// "dark" becomes "lanvirel:textures/entities/dark.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// When tryParse returns null for an id it rejects, the fixed scorpioidbloodluster texture
		// is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/scorpioidbloodluster.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpioidShadowCloneEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpioidShadowCloneEntity animatable, long instanceId, AnimationState<ScorpioidShadowCloneEntity> animationState) {
		// An active preview stops all further custom posing. A static preview also resets every
		// bone that has a snapshot.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Without an initial snapshot, a bone stays in the pose the animation pass
					// produced.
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
			// When the preview is not active this method leaves the bones unchanged.
			return;
		}
	}

	@Override
	public void handleAnimations(ScorpioidShadowCloneEntity entity, long instanceId, AnimationState<ScorpioidShadowCloneEntity> state, float partialTick) {
		// restore is called before the base GeckoLib pass and apply after it. The lookup returns
		// null for unknown bone names.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}

}
