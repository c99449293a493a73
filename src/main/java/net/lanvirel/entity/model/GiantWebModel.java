/*
 * Tells GeckoLib which model, animation and texture to use for the giant web entity. Model and
 * animation files are taken from the "entity" subfolder when baked and otherwise from the flat
 * path. The texture location is derived from the entity's texture string. setCustomAnimations
 * changes bones only in a static preview, resetting them to their initial pose. handleAnimations
 * calls BonePoseSupport.restore, then GeckoLib's pass, then BonePoseSupport.apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.GiantWebEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class GiantWebModel extends GeoModel<GiantWebEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/giantweb.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/giantweb.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/giantweb.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/giantweb.animation.json");

	@Override
	public ResourceLocation getModelResource(GiantWebEntity animatable) {
		// When the subfolder file is not baked, the flat path is returned without being checked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(GiantWebEntity animatable) {
		String raw = animatable.getTexture();
		// Case is ignored but spaces are not, so "Default" matches and " default" does not; the
		// latter fails parsing and reaches the fallback.
		if ((raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))) {
			raw = "giantweb";
		}
		// Namespaced values are used as given, without ".png". "red" becomes
		// "lanvirel:textures/entities/red.png", and "textures/x" becomes "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The check looks at raw, so namespaced ids never get ".png" and "strand.png" keeps its
		// single suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// Uppercase letters or spaces make tryParse return null, which selects the fixed giantweb
		// texture.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/giantweb.png");
	}

	@Override
	public ResourceLocation getAnimationResource(GiantWebEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(GiantWebEntity animatable, long instanceId, AnimationState<GiantWebEntity> animationState) {
		// Outside a static preview, this method changes nothing, since there is no head bone to
		// aim.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone with no initial snapshot is skipped and keeps its animated pose.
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
	public void handleAnimations(GiantWebEntity entity, long instanceId, AnimationState<GiantWebEntity> state, float partialTick) {
		// Order matters: restore runs before GeckoLib poses the bones and apply after, so apply
		// sees the pose set this frame. The lookup yields null for a name this model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
