/*
 * Gives GeckoLib the dragonfly geometry, animation and texture for DragonflyDreadnoughtEntity and
 * shapes the pose each frame. Geometry and animation come from the entity subfolder when GeckoLib
 * has baked them there, and from the flat folder otherwise. The entity's texture string becomes a
 * lanvirel texture path, with dragonfly as the default name and fallback. During handleAnimations
 * the library pass runs between BonePoseSupport.restore and apply, and calls setCustomAnimations
 * to freeze a static preview or turn the head.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class DragonflyDreadnoughtModel extends GeoModel<DragonflyDreadnoughtEntity> {
	/**
	 * The baked caches are only queried for these two entity-folder paths, and the flat ones are
	 * the unverified fallback.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/dragonfly.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/dragonfly.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/dragonfly.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/dragonfly.animation.json");

	@Override
	public ResourceLocation getModelResource(DragonflyDreadnoughtEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(DragonflyDreadnoughtEntity animatable) {
		String raw = animatable.getTexture();
		// The comparison ignores case, so "Default" picks dragonfly just as null or blank input
		// does.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "dragonfly";
		}
		// Namespaced input stays verbatim. "wing" becomes "lanvirel:textures/entities/wing.png", and
		// "textures/a/wing" becomes "lanvirel:textures/a/wing.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A name already ending in ".png" keeps its single suffix: "wing.png" gives
		// "lanvirel:textures/entities/wing.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// Characters a resource location rejects, such as capitals, make tryParse return null and
		// select the dragonfly texture.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/dragonfly.png");
	}

	@Override
	public ResourceLocation getAnimationResource(DragonflyDreadnoughtEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(DragonflyDreadnoughtEntity animatable, long instanceId, AnimationState<DragonflyDreadnoughtEntity> animationState) {
		// Any preview skips head tracking, and only a static one overrides bone transforms.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone b : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snap = b.getInitialSnapshot();
					if (snap != null) {
						b.setRotX(snap.getRotX());
						b.setRotY(snap.getRotY());
						b.setRotZ(snap.getRotZ());
						b.setPosX(snap.getOffsetX());
						b.setPosY(snap.getOffsetY());
						b.setPosZ(snap.getOffsetZ());
						b.setScaleX(snap.getScaleX());
						b.setScaleY(snap.getScaleY());
						b.setScaleZ(snap.getScaleZ());
					}
				}
			}
			return;
		}
		// Only X and Y rotation are set, so a 90 degree yaw gives Y about 1.571 and the Z rotation
		// stays as animated. A model without a "head" bone gets no tracking.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData em = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (em != null) {
				// Degrees to radians
				head.setRotX(em.headPitch() * 0.017453292F);
				head.setRotY(em.netHeadYaw() * 0.017453292F);
			}
		}
	}

	@Override
	public void handleAnimations(DragonflyDreadnoughtEntity entity, long instanceId, AnimationState<DragonflyDreadnoughtEntity> state, float partialTick) {
		// apply runs after the library pass, so its bone changes win over this frame's keyframes.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
