/*
 * Provides GeckoLib with the shield entity's geometry, animation and texture, and rotates its
 * overall bone to follow the entity's look. Model and animation ids prefer the entity/ subfolder
 * and fall back to the flat path when GeckoLib's baked cache lacks the entity/ id. The entity's
 * texture string is turned into a lanvirel texture id, defaulting to tormentor_shield. Each frame,
 * handleAnimations places GeckoLib's animation pass between BonePoseSupport.restore and
 * BonePoseSupport.apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorShieldEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TormentorShieldModel extends GeoModel<TormentorShieldEntity> {
	/**
	 * The entity/ ids are the only ones looked up; the flat ids are returned whenever these are
	 * not baked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/tormentor_shield.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/tormentor_shield.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/tormentor_shield.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/tormentor_shield.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorShieldEntity animatable) {
		// The check runs per call against GeckoLib's current baked models.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorShieldEntity animatable) {
		String raw = animatable.getTexture();
		// Missing, blank or default names, compared without regard to case, all fall back to
		// tormentor_shield.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentor_shield";
		// A value with a colon is already a full id. Bare names go under
		// "lanvirel:textures/entities/", so "cracked" becomes
		// "lanvirel:textures/entities/cracked.png". "textures/" paths stay in their own folder.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Ids given with a colon are never altered, so they must already carry their extension.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse gives null for an invalid id; for example "Cracked" yields an uppercase path,
		// which is rejected, so tormentor_shield.png is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentor_shield.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorShieldEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorShieldEntity animatable, long instanceId, AnimationState<TormentorShieldEntity> animationState) {
		// In preview mode no look rotation is applied. A static preview also resets every
		// registered bone to its initial snapshot, cancelling this frame's keyframes.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones with no initial snapshot are left with their animated values.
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
		// Rotating "overall" turns the whole shield model. When that bone is absent, nothing is
		// rotated.
		GeoBone head = this.getAnimationProcessor().getBone("overall");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Entity data gives degrees while bones use radians, so a pitch of 90 becomes
				// about 1.571.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(TormentorShieldEntity entity, long instanceId, AnimationState<TormentorShieldEntity> state, float partialTick) {
		// restore comes before the keyframe pass and apply after it. apply receives a lookup that
		// maps bone names to this model's bones, or to null when a bone is missing.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
