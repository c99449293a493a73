/*
 * Supplies GeckoLib with the model, animation and texture locations for a SwarmSummonEntity and
 * adjusts its bones each frame. Model and animation are looked up in GeckoLib's baked cache under
 * the entity/ subfolder, falling back to the flat path, and the texture is resolved from a string
 * on the entity. Each frame handleAnimations calls BonePoseSupport.restore, then GeckoLib's
 * processing including setCustomAnimations, and then BonePoseSupport.apply, in that order.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SwarmSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SwarmSummonModel extends GeoModel<SwarmSummonEntity> {
	/**
	 * These are the entity/ subfolder variants, and they are checked against the baked cache on
	 * every call.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/mosquito.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/mosquito.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/mosquito.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/mosquito.animation.json");

	@Override
	public ResourceLocation getModelResource(SwarmSummonEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SwarmSummonEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" or "default texture" in any letter case select mosquito_summon.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "mosquito_summon";
		// Namespaced ids are used as-is; bare names resolve under lanvirel:textures/entities/
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only bare names get .png appended. "red" becomes lanvirel:textures/entities/red.png.
		if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
		// Because the .png check looks at the end of the id, "red.png" stays
		// lanvirel:textures/entities/red.png rather than gaining a second extension; an id that
		// breaks resource location rules, such as one with a space, makes tryParse return null.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// That null case gets the stock texture.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/mosquito_summon.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SwarmSummonEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SwarmSummonEntity animatable, long instanceId, AnimationState<SwarmSummonEntity> animationState) {
		if (!animatable.geckoPreviewActive()) return;
		// Static preview: reset every bone to its initial pose
		if (animatable.geckoPreviewStatic()) {
			// Every registered bone is restored to its initial rotation, offset and scale, and a
			// bone without an initial snapshot is skipped.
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
	public void handleAnimations(SwarmSummonEntity entity, long instanceId, AnimationState<SwarmSummonEntity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
