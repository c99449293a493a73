/*
 * Supplies GeckoLib with the geometry, animation and texture locations for the larvae entity, and
 * adjusts its bones each frame. Model and animation ids prefer the entity/ subfolder and fall back
 * to the flat path when GeckoLib's baked cache lacks it. The texture comes from the entity's own
 * texture string. handleAnimations wraps GeckoLib's normal pass between BonePoseSupport.restore
 * and BonePoseSupport.apply, and setCustomAnimations either freezes a preview pose or turns the
 * head bone.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorLarvaeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TormentorLarvaeModel extends GeoModel<TormentorLarvaeEntity> {
	/**
	 * Only the entity/ ids are looked up in the cache; a flat id is returned without a check, so
	 * GeckoLib still receives it when neither file is baked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/tinytormentor.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/tinytormentor.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/tinytormentor.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/tinytormentor.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorLarvaeEntity animatable) {
		// The baked map is read on every call, so the choice follows whatever GeckoLib currently
		// holds.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorLarvaeEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, and either default word in any letter case all select the built-in
		// tinytormentor texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tinytormentor";
		// A value containing a colon is used as a full id. Otherwise "red" becomes
		// "lanvirel:textures/entities/red", and "textures/x" becomes "lanvirel:textures/x".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null rather than throwing, so a bad id falls back. For example "Red"
		// builds "lanvirel:textures/entities/Red.png", and the uppercase path is rejected.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tinytormentor.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorLarvaeEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorLarvaeEntity animatable, long instanceId, AnimationState<TormentorLarvaeEntity> animationState) {
		// In preview mode head tracking is skipped. A static preview also resets every registered
		// bone to its initial snapshot, which discards this frame's keyframe motion.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones that have no initial snapshot keep their animated values.
					if (p == null) continue;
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
			return;
		}
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Entity data is in degrees and bones take radians, so a pitch of 30 becomes about
				// 0.524.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				// While facing an ultimate target, the head yaw is held at zero
				head.setRotY((animatable.ultimateFacingTarget() != null ? 0.0F : entityData.netHeadYaw()) * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(TormentorLarvaeEntity entity, long instanceId, AnimationState<TormentorLarvaeEntity> state, float partialTick) {
		BonePoseSupport.restore();
		// restore runs before GeckoLib animates the bones and apply runs after it. apply gets a
		// lookup that maps a bone name to this model's bone, or to null when the bone is absent.
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
