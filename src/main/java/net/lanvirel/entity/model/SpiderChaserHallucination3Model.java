/*
 * Chooses the GeckoLib geometry, animation and texture for SpiderChaserHallucination3Entity, using
 * the spider_infestor model files. When the cache has them baked, the "entity" subfolder copies
 * are used in place of the top-level files. The texture string falls back to "black" when it is
 * empty, a default keyword, or unparsable. During a frame, handleAnimations surrounds the base
 * animation pass, which calls setCustomAnimations, with BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderChaserHallucination3Entity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderChaserHallucination3Model extends GeoModel<SpiderChaserHallucination3Entity> {

	/**
	 * Preferred spider_infestor locations, used while GeckoLibCache has them baked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spider_infestor.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spider_infestor.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spider_infestor.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spider_infestor.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderChaserHallucination3Entity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderChaserHallucination3Entity animatable) {
		String t = animatable.getTexture();
		// Null, blank, "default" and "default texture" in any letter case all select "black".
		if (t == null || t.isBlank() || t.equalsIgnoreCase("default") || t.equalsIgnoreCase("default texture"))
			t = "black";

		String path;
		if (t.contains(":")) {
			path = t;
		} else {
			// "red" becomes "lanvirel:textures/entities/red.png", while "textures/mobs/red"
			// becomes "lanvirel:textures/mobs/red.png".
			String sub = t.startsWith("textures/") ? t : ("textures/entities/" + t);
			path = "lanvirel:" + sub;
		}

		// Only bare names gain ".png"; "ns:textures/x" is kept without an extension.
		if (!t.contains(":") && !path.endsWith(".png"))
			path += ".png";

		// A value with uppercase letters or spaces makes tryParse return null, and the black
		// texture is returned.
		ResourceLocation rl = ResourceLocation.tryParse(path);
		return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/black.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderChaserHallucination3Entity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderChaserHallucination3Entity animatable, long instanceId, AnimationState<SpiderChaserHallucination3Entity> animationState) {
		// Preview returns early; only a static preview restores each bone's initial rotation,
		// offset and scale.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot s = bone.getInitialSnapshot();
					// Missing snapshots leave the bone unchanged.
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
	public void handleAnimations(SpiderChaserHallucination3Entity entity, long instanceId, AnimationState<SpiderChaserHallucination3Entity> state, float partialTick) {
		// apply runs last, after the base pass and its custom-animation hook, so its changes are
		// what is rendered for this frame.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
