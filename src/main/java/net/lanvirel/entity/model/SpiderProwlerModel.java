package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderProwlerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Supplies GeckoLib with the geometry, animation and texture locations for SpiderProwlerEntity,
 * whose files use the spiderwander name. The model and animation files come from the entity/
 * subfolder when the baked cache holds them, otherwise from the top-level folder. Each frame,
 * handleAnimations calls BonePoseSupport.restore, then the library's pass, which ends in
 * setCustomAnimations, and then BonePoseSupport.apply. setCustomAnimations acts only in a static
 * preview, where it sets every bone back to its initial snapshot.
 */
public class SpiderProwlerModel extends GeoModel<SpiderProwlerEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderwander.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderwander.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderwander.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderwander.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderProwlerEntity animatable) {
		// A missing entity/ model selects the top-level path; that fallback is not itself checked
		// against the cache.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderProwlerEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "spiderwander";
		// "default" and "default texture" match in any letter case. A plain name like "x" becomes
		// "lanvirel:textures/entities/x.png", and a namespaced id is used exactly as given.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only ids without a namespace get the suffix, so "x.png" is not turned into "x.png.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// startsWith is case-sensitive, so "Textures/x" becomes
		// "lanvirel:textures/entities/Textures/x.png". tryParse rejects the uppercase letters and
		// returns null, and the default texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spiderwander.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderProwlerEntity animatable) {
		// Same cache-first choice as the model: the entity/ animation file if baked, else the
		// top-level one.
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderProwlerEntity animatable, long instanceId, AnimationState<SpiderProwlerEntity> animationState) {
		// A preview returns before any other bone work; a non-static preview leaves the bones as
		// animated.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Static preview: put every bone back to its initial pose
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone whose initial snapshot is null is left untouched.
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
	public void handleAnimations(SpiderProwlerEntity entity, long instanceId, AnimationState<SpiderProwlerEntity> state, float partialTick) {
		// The order matters: restore, then the library animation, then apply, so the support pose
		// wins over this frame's keyframes.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
