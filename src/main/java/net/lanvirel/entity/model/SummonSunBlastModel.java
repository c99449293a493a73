/*
 * Supplies GeckoLib with the model, animation and texture locations for a SummonSunBlastEntity and
 * adjusts its bones each frame. The model and animation come from the entity/ subfolder when
 * GeckoLib's baked cache holds them, and from the flat path otherwise; the texture location is
 * derived from a string the entity reports. handleAnimations surrounds GeckoLib's processing,
 * which calls setCustomAnimations, with BonePoseSupport.restore before it and apply after it.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SummonSunBlastEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SummonSunBlastModel extends GeoModel<SummonSunBlastEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/sphere.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/sphere.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/sphere.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/sphere.animation.json");

	@Override
	public ResourceLocation getModelResource(SummonSunBlastEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SummonSunBlastEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" or "default texture" in any letter case select tormentsphere.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentsphere";
		// Namespaced ids are used as-is; bare names resolve under lanvirel:textures/entities/
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Namespaced ids get no extension added. For example, "glow" becomes
		// lanvirel:textures/entities/glow.png.
		if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
		// A value like "textures/fx/glow" keeps its own path and becomes
		// lanvirel:textures/fx/glow.png, while "other:glow" stays exactly as given, with no
		// extension.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// Reached when tryParse rejects the id, for example because it contains a space.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentsphere.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SummonSunBlastEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SummonSunBlastEntity animatable, long instanceId, AnimationState<SummonSunBlastEntity> animationState) {
		// Only a preview changes bones here, and live entities keep their processed animation.
		if (!animatable.geckoPreviewActive()) return;
		// Static preview: reset every bone to its initial pose
		if (animatable.geckoPreviewStatic()) {
			// Bones are reset one by one from their initial snapshot, so a static preview shows
			// the model's rest pose.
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
	public void handleAnimations(SummonSunBlastEntity entity, long instanceId, AnimationState<SummonSunBlastEntity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
