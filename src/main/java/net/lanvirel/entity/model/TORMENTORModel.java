/*
 * Supplies GeckoLib with the model, animation and texture locations for a TORMENTOREntity and
 * adjusts its bones each frame. Model and animation locations come from the entity/ subfolder when
 * GeckoLib has baked them, and from the flat path otherwise; the texture comes from the entity's
 * texture string, with "invisible" as the stock choice. handleAnimations runs
 * BonePoseSupport.restore, then GeckoLib's processing with its call to setCustomAnimations, and
 * then BonePoseSupport.apply, in that order.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TORMENTOREntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TORMENTORModel extends GeoModel<TORMENTOREntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/maggot.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/maggot.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/maggot.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/maggot.animation.json");

	@Override
	public ResourceLocation getModelResource(TORMENTOREntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TORMENTOREntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" or "default texture" in any letter case all select the invisible
		// texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "invisible";
		// Namespaced ids are used as-is; bare names resolve under lanvirel:textures/entities/
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Namespaced ids get no extension added. "textures/x" becomes lanvirel:textures/x.png.
		if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// Used when tryParse returns null because the id breaks resource location rules, for
		// example an id containing a space.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/invisible.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TORMENTOREntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TORMENTOREntity animatable, long instanceId, AnimationState<TORMENTOREntity> animationState) {
		// Outside a preview, nothing here changes the animated pose.
		if (!animatable.geckoPreviewActive()) return;
		// Static preview: reset every bone to its initial pose
		if (animatable.geckoPreviewStatic()) {
			// A static preview resets each registered bone that has an initial snapshot to that
			// rest pose.
			for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
				BoneSnapshot s = bone.getInitialSnapshot();
				if (s != null) {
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
		}
	}

	@Override
	public void handleAnimations(TORMENTOREntity entity, long instanceId, AnimationState<TORMENTOREntity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// The bone lookup returns null for names the model lacks instead of throwing, and apply
		// runs last, after setCustomAnimations.
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
