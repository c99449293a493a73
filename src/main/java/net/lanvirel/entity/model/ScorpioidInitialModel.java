/*
 * Gives GeckoLib the geometry, animation and texture for the initial scorpioid entity, using the
 * scorpioidbloodluster resources by default. Geometry and animation ids are chosen per call: the
 * entity-folder id if GeckoLib has baked it, otherwise the root-folder id. The texture id is built
 * from the entity's texture string with a fixed fallback. A static preview resets bones to their
 * snapshot pose, and BonePoseSupport calls bracket each animation pass.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidInitialEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ScorpioidInitialModel extends GeoModel<ScorpioidInitialEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/scorpioidbloodluster.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/scorpioidbloodluster.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpioidInitialEntity animatable) {
		// This is checked on every call, so the choice follows whatever the baked cache currently
		// holds.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpioidInitialEntity animatable) {
		String raw = animatable.getTexture();
		// "DEFAULT", "Default Texture", blank and null all resolve to the scorpioidbloodluster
		// name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "scorpioidbloodluster";
		// A path already starting with "textures/" only gets the namespace, so "textures/x/y"
		// becomes "lanvirel:textures/x/y.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The suffix check looks at id, not raw, so "textures/x.png" keeps a single ".png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// A null parse, for example from a name with spaces, returns the fixed
		// scorpioidbloodluster texture instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/scorpioidbloodluster.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpioidInitialEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpioidInitialEntity animatable, long instanceId, AnimationState<ScorpioidInitialEntity> animationState) {
		// Any active preview ends the method. Only a static one also resets the bones.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone missing an initial snapshot is skipped and keeps its animated pose.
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
			// Outside preview mode this method makes no changes to the bones.
			return;
		}
	}

	@Override
	public void handleAnimations(ScorpioidInitialEntity entity, long instanceId, AnimationState<ScorpioidInitialEntity> state, float partialTick) {
		// restore runs before the base GeckoLib pass and apply after it. Bone names missing from
		// this model are looked up as null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}

}
