/*
 * Tells GeckoLib which geometry, animation and texture to use for the laser entity, and rotates
 * its whole body bone toward where the entity looks. Model and animation ids use the entity/
 * subfolder when GeckoLib has baked it, and otherwise the flat path. The texture string defaults
 * to an invisible texture. Each frame, handleAnimations calls BonePoseSupport.restore, then
 * GeckoLib's own pass, which includes setCustomAnimations, then BonePoseSupport.apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorLaserEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TormentorLaserModel extends GeoModel<TormentorLaserEntity> {
	/**
	 * The flat ids are never checked against the cache; they are the answer whenever the entity/
	 * id is missing.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/maggot.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/maggot.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/maggot.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/maggot.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorLaserEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorLaserEntity animatable) {
		String raw = animatable.getTexture();
		// With no usable texture name the entity renders with the invisible texture, not a visible
		// default.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "invisible";
		// Ids with a colon pass through as they are. Bare names go under
		// "lanvirel:textures/entities/", so "glow" becomes "lanvirel:textures/entities/glow.png".
		// Names starting with "textures/" skip only that folder.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// ".png" is added only to ids built here. "lanvirel:textures/entities/glow" has a colon
		// and is kept without an extension, and "textures/glow.png" is not given a second one.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An invalid id such as "Glow", with an uppercase path, makes tryParse return null, and
		// the invisible fallback is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/invisible.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorLaserEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorLaserEntity animatable, long instanceId, AnimationState<TormentorLaserEntity> animationState) {
		// Preview mode returns before any look rotation. Only a static preview snaps all
		// registered bones back to their initial snapshot.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone with no snapshot is left as animated.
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
		// The whole MaggotFull bone is pitched and yawed, not a separate head. If the model has no
		// such bone, nothing turns.
		GeoBone head = this.getAnimationProcessor().getBone("MaggotFull");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees become radians: a pitch of -90 gives about -1.571.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(TormentorLaserEntity entity, long instanceId, AnimationState<TormentorLaserEntity> state, float partialTick) {
		// The order matters. restore comes before the keyframes are applied, and apply after them,
		// with a name-to-bone lookup that yields null for unknown names.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
