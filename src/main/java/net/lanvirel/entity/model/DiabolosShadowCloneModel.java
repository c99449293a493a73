/*
 * Gives GeckoLib the shared diabolos geometry and animation and the shadow clone's texture, which
 * defaults to "diabolos_dark". Resources come from baked "entity/" files when they exist, and the
 * texture comes from the entity's own name. setCustomAnimations handles the preview modes and
 * otherwise turns the "head" bone to the look angles. handleAnimations runs GeckoLib's pass, which
 * calls setCustomAnimations, between BonePoseSupport restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class DiabolosShadowCloneModel extends GeoModel<DiabolosShadowCloneEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/diabolos.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/diabolos.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/diabolos.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/diabolos.animation.json");

	@Override
	public ResourceLocation getModelResource(DiabolosShadowCloneEntity animatable) {
		// The "entity/" copy wins whenever it is baked.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(DiabolosShadowCloneEntity animatable) {
		String raw = animatable.getTexture();
		// A value of "default" in any letter case counts the same as null or blank.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "diabolos_dark";
		}
		// A bare "shade" becomes "lanvirel:textures/entities/shade.png". A "textures/" path gets
		// only the namespace, and a namespaced id is left as is.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The extension check looks at raw, so a namespaced id such as
		// "lanvirel:textures/entities/shade" stays without ".png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// When the parse returns null because of characters resource locations reject, the fixed
		// dark texture is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/diabolos_dark.png");
	}

	@Override
	public ResourceLocation getAnimationResource(DiabolosShadowCloneEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(DiabolosShadowCloneEntity animatable, long instanceId, AnimationState<DiabolosShadowCloneEntity> animationState) {
		// Both preview modes return before the head rotation, so the head does not follow the look
		// while previewing.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone boneInPreview : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snapshotInPreview = boneInPreview.getInitialSnapshot();
					// Position, rotation and scale are all copied from the snapshot, which undoes
					// any keyframe pose; bones without a snapshot keep theirs.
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
		// If the "head" bone or the entity model data is missing, the head keeps its animated
		// rotation.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Unlike the crab models, yaw is never zeroed here; both angles go from degrees to
				// radians, so a yaw of 180 becomes π.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(DiabolosShadowCloneEntity entity, long instanceId, AnimationState<DiabolosShadowCloneEntity> state, float partialTick) {
		// apply runs after GeckoLib's pass and the head rotation, so its changes are the last this
		// method makes.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
