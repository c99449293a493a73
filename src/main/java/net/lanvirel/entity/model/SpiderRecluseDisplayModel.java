/*
 * Supplies GeckoLib with the geometry, animation and texture locations for
 * SpiderRecluseDisplayEntity, using the same spider_recluse files and default texture as
 * SpiderRecluseModel. The model and animation files come from the entity/ subfolder when the baked
 * cache holds them, otherwise from the top-level folder. Each frame, handleAnimations calls
 * BonePoseSupport.restore, then the library's pass, which ends in setCustomAnimations, and then
 * BonePoseSupport.apply. Only a static preview changes bones in setCustomAnimations, setting each
 * to its initial snapshot.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderRecluseDisplayModel extends GeoModel<SpiderRecluseDisplayEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spider_recluse.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spider_recluse.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spider_recluse.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spider_recluse.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderRecluseDisplayEntity animatable) {
		// The entity/ model is returned only when it is present in the baked cache.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderRecluseDisplayEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank and both "default" spellings, in any case, fall back to "spider_recluse_2".
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "spider_recluse_2";
		// Namespaced ids are used unchanged, without ".png". "spider_recluse_2" becomes
		// "lanvirel:textures/entities/spider_recluse_2.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A name such as "web.png" keeps its one suffix and becomes
		// "lanvirel:textures/entities/web.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// If the id is illegal, tryParse returns null and the default texture location is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spider_recluse_2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderRecluseDisplayEntity animatable) {
		// The animation file is chosen the same way as the model: entity/ if baked, else
		// top-level.
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderRecluseDisplayEntity animatable, long instanceId, AnimationState<SpiderRecluseDisplayEntity> animationState) {
		// Any preview returns here; a preview that is not static leaves the animated pose as is.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Static preview: put every bone back to its initial pose
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones without an initial snapshot are skipped.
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
	public void handleAnimations(SpiderRecluseDisplayEntity entity, long instanceId, AnimationState<SpiderRecluseDisplayEntity> state, float partialTick) {
		// The library pass sits between restore and apply, so the support pose is laid over that
		// frame's animation.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
