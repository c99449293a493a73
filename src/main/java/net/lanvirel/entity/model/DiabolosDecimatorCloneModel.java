/*
 * Gives GeckoLib the shared diabolos geometry and animation, plus a texture for the decimator
 * clone that defaults to "diabolos_decimator_glow". Geometry and animation use the baked "entity/"
 * file when there is one, and the flat one otherwise. Unlike the crab models, it adds no bone
 * rotation that follows the look direction. setCustomAnimations acts only during a static preview,
 * and handleAnimations runs GeckoLib's pass between BonePoseSupport restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class DiabolosDecimatorCloneModel extends GeoModel<DiabolosDecimatorCloneEntity> {
	/**
	 * DiabolosDecimatorModel and DiabolosShadowCloneModel use the same four locations, so all
	 * three share one rig and one animation set.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/diabolos.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/diabolos.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/diabolos.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/diabolos.animation.json");

	@Override
	public ResourceLocation getModelResource(DiabolosDecimatorCloneEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(DiabolosDecimatorCloneEntity animatable) {
		String raw = animatable.getTexture();
		// Case is ignored, so "Default Texture" also resolves to the glow default.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "diabolos_decimator_glow";
		}
		// A bare name gains "lanvirel:textures/entities/" and ".png". A namespaced id is kept as
		// given and must carry its own extension.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A raw value of "textures/x" gives "lanvirel:textures/x.png", while "other:x" gets
		// nothing appended.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// If the built id breaks the resource location rules, tryParse gives null and the glow
		// texture is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/diabolos_decimator_glow.png");
	}

	@Override
	public ResourceLocation getAnimationResource(DiabolosDecimatorCloneEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(DiabolosDecimatorCloneEntity animatable, long instanceId, AnimationState<DiabolosDecimatorCloneEntity> animationState) {
		// Outside a preview this method does nothing, so the pose is GeckoLib's keyframes plus
		// whatever BonePoseSupport.apply adds.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				// Each registered bone gets back the position, rotation and scale of its initial
				// snapshot; bones without a snapshot are skipped.
				for (GeoBone boneInPreview : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snapshotInPreview = boneInPreview.getInitialSnapshot();
					if (snapshotInPreview != null) {
						boneInPreview.setRotX(snapshotInPreview.getRotX());
						boneInPreview.setRotY(snapshotInPreview.getRotY());
						boneInPreview.setRotZ(snapshotInPreview.getRotZ());
						boneInPreview.setPosX(snapshotInPreview.getOffsetX());
						boneInPreview.setPosY(snapshotInPreview.getOffsetY());
						boneInPreview.setPosZ(snapshotInPreview.getOffsetZ());
						boneInPreview.setScaleX(snapshotInPreview.getScaleX());
						boneInPreview.setScaleY(snapshotInPreview.getScaleY());
						boneInPreview.setScaleZ(snapshotInPreview.getScaleZ());
					}
				}
			}
			return;
		}
	}

	@Override
	public void handleAnimations(DiabolosDecimatorCloneEntity entity, long instanceId, AnimationState<DiabolosDecimatorCloneEntity> state, float partialTick) {
		BonePoseSupport.restore();
		// GeckoLib poses the bones and calls setCustomAnimations here, between restore and apply.
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
