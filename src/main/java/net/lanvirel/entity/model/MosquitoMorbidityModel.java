/*
 * Provides the GeckoLib model, animation and texture ids for the mosquito morbidity entity, and
 * adjusts its bones each frame. Entity-subfolder model and animation files are chosen when
 * GeckoLib has baked them, and flat paths otherwise. The texture id is derived from the entity's
 * texture string, and mosquito is the default. Bones are only changed by the static preview reset
 * and by BonePoseSupport around GeckoLib's own pass.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MosquitoMorbidityEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class MosquitoMorbidityModel extends GeoModel<MosquitoMorbidityEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/mosquito.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/mosquito.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/mosquito.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/mosquito.animation.json");

	/**
	 * The flat path is not checked against the baked cache.
	 */
	public ResourceLocation getModelResource(MosquitoMorbidityEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	public ResourceLocation getTextureResource(MosquitoMorbidityEntity animatable) {
		String raw = animatable.getTexture();
		// These comparisons ignore case.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "mosquito";
		// An id with a colon passes through unchanged, with no .png added. Example: "pale" becomes
		// "lanvirel:textures/entities/pale.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id that ResourceLocation rejects, for example one with an uppercase letter, makes
		// tryParse return null, so the mosquito png is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/mosquito.png");
	}

	public ResourceLocation getAnimationResource(MosquitoMorbidityEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(MosquitoMorbidityEntity animatable, long instanceId, AnimationState<MosquitoMorbidityEntity> animationState) {
		// Any preview returns here. A static one also resets the bones.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// This runs inside super.handleAnimations after keyframes, so copying initial
				// rotation, offset and scale holds each bone at rest. Bones without a snapshot
				// stay animated.
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snapshot = bone.getInitialSnapshot();
					if (snapshot == null)
						continue;
					bone.setRotX(snapshot.getRotX());
					bone.setRotY(snapshot.getRotY());
					bone.setRotZ(snapshot.getRotZ());
					bone.setPosX(snapshot.getOffsetX());
					bone.setPosY(snapshot.getOffsetY());
					bone.setPosZ(snapshot.getOffsetZ());
					bone.setScaleX(snapshot.getScaleX());
					bone.setScaleY(snapshot.getScaleY());
					bone.setScaleZ(snapshot.getScaleZ());
				}
			}
			return;
		}
	}

	@Override
	public void handleAnimations(MosquitoMorbidityEntity entity, long instanceId, AnimationState<MosquitoMorbidityEntity> state, float partialTick) {
		// apply comes after super, so the keyframes of this frame do not override it. The lookup
		// gives null for a bone the model does not have.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
