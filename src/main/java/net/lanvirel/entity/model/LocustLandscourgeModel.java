/*
 * Supplies GeckoLib with the model, animation and texture locations for the locust landscourge,
 * and poses its bones on each frame. The model and the animation use the entity/ folder copies
 * when they are in GeckoLib's baked caches, and the flat paths otherwise. The texture comes from
 * the entity's texture string, which is turned into a lanvirel location with a fixed default.
 * handleAnimations runs the base animation pass between BonePoseSupport.restore and apply.
 * setCustomAnimations freezes a static preview, or else aims the head bone using the entity's look
 * angles.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.LocustLandscourgeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class LocustLandscourgeModel extends GeoModel<LocustLandscourgeEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/locust.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/locust.animation.json");
	/**
	 * Flat-path fallbacks are chosen when the entity/ variants are not baked. Their own presence
	 * is not verified.
	 */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/locust.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/locust.animation.json");

	@Override
	public ResourceLocation getModelResource(LocustLandscourgeEntity animatable) {
		// The baked-model cache is checked on each call, not once at construction.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(LocustLandscourgeEntity animatable) {
		String raw = animatable.getTexture();
		// The defaults check ignores case, so "DEFAULT" is treated like null or blank and yields
		// the built-in locust texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "locust_landscourge";
		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// "textures/x" becomes lanvirel:textures/x.png, without adding entities/. A namespaced
		// "mod:x" is kept as is.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// A string that is not a valid resource location, for example one with spaces or capitals,
		// makes tryParse return null, and the fixed locust_landscourge texture is returned.
		var resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/locust_landscourge.png");
	}

	@Override
	public ResourceLocation getAnimationResource(LocustLandscourgeEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(LocustLandscourgeEntity animatable, long instanceId, AnimationState<LocustLandscourgeEntity> animationState) {
		// Preview mode always ends the method early, so head tracking never runs during a preview,
		// whether static or not.
		if (animatable.geckoPreviewActive()) {
			// Static preview holds every bone at its initial pose
			if (animatable.geckoPreviewStatic()) {
				// Every registered bone gets the rotation, offset and scale of its initial
				// snapshot. A bone whose snapshot is null keeps its current values.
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
		// If the model has no bone named "head", head tracking is skipped quietly.
		GeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees are converted to radians: a yaw of 45 becomes about 0.785. Only the X
				// and Y rotation are set, from pitch and yaw.
				head.setRotX(entityData.headPitch() * ((float)Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float)Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(LocustLandscourgeEntity entity, long instanceId, AnimationState<LocustLandscourgeEntity> state, float partialTick) {
		// restore runs before the base pass and apply runs after it. apply resolves bone names
		// through getBone and receives null for names the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}

}
