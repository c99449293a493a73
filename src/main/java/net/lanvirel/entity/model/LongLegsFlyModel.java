/*
 * Supplies GeckoLib with the model, animation and texture locations for the long-legs fly, and
 * adjusts its bones on each frame. The model and the animation prefer the entity/ folder copies
 * when GeckoLib has baked them, and otherwise fall back to the flat paths. The texture string from
 * the entity becomes a lanvirel location, with the cranefly texture as the default.
 * handleAnimations runs the base animation pass between BonePoseSupport.restore and apply.
 * setCustomAnimations either holds a static preview at its initial pose or turns the head to
 * follow the entity's pitch and yaw.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.LongLegsFlyEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class LongLegsFlyModel extends GeoModel<LongLegsFlyEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/longlegsfly.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/longlegsfly.animation.json");
	/**
	 * These flat paths are used whenever the entity/ paths are missing from the baked caches.
	 */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/longlegsfly.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/longlegsfly.animation.json");

	@Override
	public ResourceLocation getModelResource(LongLegsFlyEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(LongLegsFlyEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" and "default texture" in any case all select the cranefly texture
		// name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "cranefly";
		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only names without ":" get the suffix, and only when it is missing. "cranefly.png" stays
		// as it is, while "mod:x" gets no .png at all.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// If the id cannot be parsed as a resource location, for example because of upper-case
		// letters, tryParse gives null and the fixed cranefly texture is returned.
		var resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/cranefly.png");
	}

	@Override
	public ResourceLocation getAnimationResource(LongLegsFlyEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(LongLegsFlyEntity animatable, long instanceId, AnimationState<LongLegsFlyEntity> animationState) {
		// Preview mode returns before head tracking. In a non-static preview no bone is touched.
		if (animatable.geckoPreviewActive()) {
			// Static preview holds every bone at its initial pose
			if (animatable.geckoPreviewStatic()) {
				// Each registered bone gets back the rotation, offset and scale of its initial
				// snapshot. Bones without a snapshot are left alone.
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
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
		GeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Pitch sets X and yaw sets Y, each converted from degrees to radians, so 30
				// degrees becomes about 0.524. Z rotation is not touched.
				head.setRotX(entityData.headPitch() * ((float)Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float)Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(LongLegsFlyEntity entity, long instanceId, AnimationState<LongLegsFlyEntity> state, float partialTick) {
		// The base animation pass must run between restore and apply. apply looks up bones by name
		// and gets null for any name the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}

}
