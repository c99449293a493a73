/*
 * Resolves the GeckoLib resources for SpiderBroodEntity and orders its per-frame bone posing.
 * Geometry and animation prefer the "entity" subfolder copies present in GeckoLibCache, and use
 * the top-level spiderbrood files otherwise. Textures come from the entity's texture string; empty
 * or default values map to spiderbrood, and unparsable ones fall back to it. handleAnimations
 * brackets the base animation pass, which calls setCustomAnimations, with BonePoseSupport.restore
 * before and apply after.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderBroodEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderBroodModel extends GeoModel<SpiderBroodEntity> {

	/**
	 * Subfolder variants, chosen only if the baked cache contains them.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderbrood.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderbrood.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderbrood.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderbrood.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderBroodEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderBroodEntity animatable) {
		String t = animatable.getTexture();
		// Case-insensitive, so "Default" also resolves to the spiderbrood texture.
		if (t == null || t.isBlank() || t.equalsIgnoreCase("default") || t.equalsIgnoreCase("default texture"))
			t = "spiderbrood";

		String path;
		// A value holding a colon is treated as a complete namespace:path and is left alone,
		// including its extension.
		if (t.contains(":")) {
			path = t;
		} else {
			// Paths already under "textures/" only gain the namespace: "textures/a" gives
			// "lanvirel:textures/a.png".
			String sub = t.startsWith("textures/") ? t : ("textures/entities/" + t);
			path = "lanvirel:" + sub;
		}

		if (!t.contains(":") && !path.endsWith(".png"))
			path += ".png";

		// A value like "Brood Red" fails to parse because of its uppercase letters and space, so
		// the spiderbrood texture is returned instead.
		ResourceLocation rl = ResourceLocation.tryParse(path);
		return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/spiderbrood.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderBroodEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderBroodEntity animatable, long instanceId, AnimationState<SpiderBroodEntity> animationState) {
		// Preview exits early in both cases; only a static preview resets the bones.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot s = bone.getInitialSnapshot();
					// Bones lacking an initial snapshot are left as they are.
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
	public void handleAnimations(SpiderBroodEntity entity, long instanceId, AnimationState<SpiderBroodEntity> state, float partialTick) {
		// Clearing comes before the base pass and applying comes after, so the support's changes
		// are the last to touch the bones this frame.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
