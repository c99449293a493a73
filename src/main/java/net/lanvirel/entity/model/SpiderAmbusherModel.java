/*
 * Maps SpiderAmbusherEntity to its GeckoLib geometry, animation and texture resources, and shapes
 * its bone posing each frame. Model and animation use the "entity" subfolder variants when they
 * are baked, and the top-level files otherwise. The entity's texture string is turned into a
 * lanvirel PNG path, with a fixed fallback. Each frame, handleAnimations restores BonePoseSupport,
 * runs the base animation pass (which includes setCustomAnimations), then applies BonePoseSupport
 * to bones looked up by name.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderAmbusherEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderAmbusherModel extends GeoModel<SpiderAmbusherEntity> {

	/**
	 * These subfolder resources win over the flat ones whenever GeckoLibCache already has them
	 * baked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spider_ambusher.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spider_ambusher.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spider_ambusher.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spider_ambusher.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderAmbusherEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderAmbusherEntity animatable) {
		String t = animatable.getTexture();
		// A null or blank value, or any letter case of "default" or "default texture", selects the
		// spider_ambusher texture.
		if (t == null || t.isBlank() || t.equalsIgnoreCase("default") || t.equalsIgnoreCase("default texture"))
			t = "spider_ambusher";

		String path;
		// A namespaced value such as "othermod:textures/x.png" is used exactly as given, whether
		// or not it ends in ".png".
		if (t.contains(":")) {
			path = t;
		} else {
			// Bare "x" maps to "lanvirel:textures/entities/x.png".
			String sub = t.startsWith("textures/") ? t : ("textures/entities/" + t);
			path = "lanvirel:" + sub;
		}

		if (!t.contains(":") && !path.endsWith(".png"))
			path += ".png";

		// Uppercase letters, spaces and other forbidden characters make tryParse return null,
		// which picks the fallback below.
		ResourceLocation rl = ResourceLocation.tryParse(path);
		return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/spider_ambusher.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderAmbusherEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderAmbusherEntity animatable, long instanceId, AnimationState<SpiderAmbusherEntity> animationState) {
		// Only a static preview changes bones here, resetting each one to its initial rotation,
		// offset and scale. Outside preview, this method does nothing.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot s = bone.getInitialSnapshot();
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
	public void handleAnimations(SpiderAmbusherEntity entity, long instanceId, AnimationState<SpiderAmbusherEntity> state, float partialTick) {
		// apply runs after super, so the base pass, including setCustomAnimations, does not
		// overwrite what BonePoseSupport sets for this frame.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
