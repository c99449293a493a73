/*
 * Resolves GeckoLib resources for SpiderChaserHallucinationEntity, which uses the giantenemyspider
 * geometry and animation. Each of those is taken from the "entity" subfolder when GeckoLibCache
 * has baked it, and from the top-level file otherwise. The entity's texture string becomes a
 * lanvirel PNG location, with spiderwanderlow for empty, default or unparsable values.
 * handleAnimations runs BonePoseSupport.restore, then the base animation pass (including
 * setCustomAnimations), then BonePoseSupport.apply with bones looked up by name.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderChaserHallucinationEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderChaserHallucinationModel extends GeoModel<SpiderChaserHallucinationEntity> {

	/**
	 * Subfolder giantenemyspider resources, returned only while the baked cache contains them.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/giantenemyspider.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/giantenemyspider.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/giantenemyspider.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/giantenemyspider.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderChaserHallucinationEntity animatable) {
		// Looked up on each call, so the choice changes if the cache contents change.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderChaserHallucinationEntity animatable) {
		String t = animatable.getTexture();
		// Any letter case of "default" or "default texture" counts, as do null and blank strings.
		if (t == null || t.isBlank() || t.equalsIgnoreCase("default") || t.equalsIgnoreCase("default texture"))
			t = "spiderwanderlow";

		String path;
		// Strings containing a colon are used as complete namespace:path values, with no ".png"
		// added.
		if (t.contains(":")) {
			path = t;
		} else {
			// "x" gives "lanvirel:textures/entities/x.png"; a "textures/" prefix skips the entities
			// folder.
			String sub = t.startsWith("textures/") ? t : ("textures/entities/" + t);
			path = "lanvirel:" + sub;
		}

		if (!t.contains(":") && !path.endsWith(".png"))
			path += ".png";

		// "Big Spider", with its uppercase letters and space, is rejected by tryParse, so the
		// spiderwanderlow texture is used.
		ResourceLocation rl = ResourceLocation.tryParse(path);
		return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/spiderwanderlow.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderChaserHallucinationEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderChaserHallucinationEntity animatable, long instanceId, AnimationState<SpiderChaserHallucinationEntity> animationState) {
		// Nothing below runs in preview mode, and only a static preview resets bones to their
		// initial snapshot.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot s = bone.getInitialSnapshot();
					// Bones without an initial snapshot keep their current pose.
					if (s == null)
						continue;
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
			return;
		}
	}

	@Override
	public void handleAnimations(SpiderChaserHallucinationEntity entity, long instanceId, AnimationState<SpiderChaserHallucinationEntity> state, float partialTick) {
		// Restoring before the base pass and applying after it keeps BonePoseSupport's adjustments
		// on top of this frame's animation.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// Names with no matching bone reach apply as null.
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
