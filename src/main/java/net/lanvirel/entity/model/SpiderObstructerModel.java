package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderObstructerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Supplies GeckoLib with the geometry, animation and texture locations for SpiderObstructerEntity,
 * and freezes its bones during a static preview. The model and animation files come from the
 * entity/ subfolder when the baked cache holds them, otherwise from the top-level folder. Each
 * frame, handleAnimations calls BonePoseSupport.restore, then the library's pass, which ends in
 * setCustomAnimations, and then BonePoseSupport.apply with a name-to-bone lookup. Outside a
 * preview, setCustomAnimations changes nothing, so the animation file alone drives the pose.
 */
public class SpiderObstructerModel extends GeoModel<SpiderObstructerEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderobstructer.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderobstructer.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderobstructer.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderobstructer.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderObstructerEntity animatable) {
		// Only the entity/ path is looked up in the baked cache; MODEL_FLAT is returned unchecked
		// when it is absent.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderObstructerEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" or "default texture" in any letter case all fall back to
		// "spider_obstructer".
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "spider_obstructer";
		// Namespaced ids are used exactly as given, with no ".png" added. "a/b" becomes
		// "lanvirel:textures/entities/a/b.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// "spider.png" keeps its single suffix and becomes
		// "lanvirel:textures/entities/spider.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// If the built id is illegal, tryParse yields null and the fixed default texture is
		// returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spider_obstructer.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderObstructerEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderObstructerEntity animatable, long instanceId, AnimationState<SpiderObstructerEntity> animationState) {
		// Any preview ends the method here, whether or not it is static.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Static preview: put every bone back to its initial pose
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones without an initial snapshot keep whatever pose the animation gave
					// them.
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
	public void handleAnimations(SpiderObstructerEntity entity, long instanceId, AnimationState<SpiderObstructerEntity> state, float partialTick) {
		// restore must come before the library pass and apply after it, or the support pose would
		// be overwritten by that frame's animation.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
