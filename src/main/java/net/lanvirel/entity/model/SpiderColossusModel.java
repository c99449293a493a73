/*
 * Supplies GeckoLib with the model, texture and animation ids for SpiderColossusEntity and adjusts
 * bone poses each frame. Model and animation ids prefer the copies under an "entity/" folder when
 * GeckoLib has baked them, and otherwise use the flat-folder copies. Texture ids come from the
 * entity's texture string, which is turned into a lanvirel PNG path with a fixed fallback.
 * handleAnimations runs GeckoLib's normal frame processing between BonePoseSupport.restore and
 * BonePoseSupport.apply. setCustomAnimations can pin bones to their initial pose while a static
 * preview is shown.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderColossusEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderColossusModel extends GeoModel<SpiderColossusEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/tarantula.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/tarantula.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/tarantula.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/tarantula.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderColossusEntity animatable) {
		// The flat id is returned whenever the entity-folder id is missing from the baked cache,
		// without checking that the flat one is baked either.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderColossusEntity animatable) {
		String raw = animatable.getTexture();
		// isBlank also catches whitespace-only strings, and both aliases match in any letter case,
		// so "DEFAULT" also selects mega_goliath.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "mega_goliath";
		}
		// "web" becomes "lanvirel:textures/entities/web.png" and "textures/x" becomes
		// "lanvirel:textures/x.png". An id with ":" is used verbatim and never gets ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The suffix test looks at id, so a raw value of "web.png" is not doubled and stays
		// "lanvirel:textures/entities/web.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// tryParse gives null when the id breaks ResourceLocation rules, for example uppercase
		// letters as in "Web". Only that case, not a missing file, switches to the fallback
		// texture.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/mega_goliath.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderColossusEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderColossusEntity animatable, long instanceId, AnimationState<SpiderColossusEntity> animationState) {
		// Both preview flags must be true; in every other case GeckoLib's animated pose is left
		// untouched.
		if (!animatable.geckoPreviewActive())
			return;
		if (!animatable.geckoPreviewStatic())
			return;
		for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
			BoneSnapshot snapshot = bone.getInitialSnapshot();
			// Rotation, position (taken from the snapshot offsets) and scale are put back to the
			// snapshot values. Bones without a snapshot keep the pose they already had.
			if (snapshot != null) {
				bone.setRotX(snapshot.getRotX());
				bone.setRotY(snapshot.getRotY());
				bone.setRotZ(snapshot.getRotZ());
				bone.setPosX(snapshot.getOffsetX());
				bone.setPosY(snapshot.getOffsetY());
				bone.setPosZ(snapshot.getOffsetZ());
				bone.setScaleX(snapshot.getScaleX());
				bone.setScaleY(snapshot.getScaleY());
				bone.setScaleZ(snapshot.getScaleZ());
			}
		}
	}

	@Override
	public void handleAnimations(SpiderColossusEntity entity, long instanceId, AnimationState<SpiderColossusEntity> state, float partialTick) {
		// restore runs before GeckoLib computes the frame and apply runs after it, so apply works
		// on the finished pose. The lookup passed to apply turns an unknown bone name into null
		// rather than an empty Optional.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
