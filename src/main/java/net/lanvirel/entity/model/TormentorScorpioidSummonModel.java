/*
 * Resolves the scorpioid summon's GeckoLib geometry, animation and texture, and turns its head
 * bone with the entity's look. Geometry and animation come from the entity/ subfolder when
 * GeckoLib has baked that id, and otherwise from the flat path. The texture string from the entity
 * is expanded into a lanvirel texture id, with tormentluster as the default and the fallback.
 * handleAnimations calls BonePoseSupport.restore, then GeckoLib's pass, which reaches
 * setCustomAnimations, then BonePoseSupport.apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TormentorScorpioidSummonModel extends GeoModel<TormentorScorpioidSummonEntity> {
	/**
	 * Only these entity/ ids are tested against the cache; the flat ids are the unconditional
	 * alternative.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/scorpioidbloodluster.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/scorpioidbloodluster.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorScorpioidSummonEntity animatable) {
		// The baked map is consulted on every call rather than once, so it reflects the latest
		// loaded resources.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorScorpioidSummonEntity animatable) {
		String raw = animatable.getTexture();
		// Null, whitespace-only and both default spellings, in any case, all become tormentluster.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentluster";
		// With a colon, the string is a complete id. Without one, "pale" becomes
		// "lanvirel:textures/entities/pale.png", and a leading "textures/" keeps its own folder
		// under lanvirel.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The extension is added only to ids assembled here, and not when the name already ends in
		// ".png", so "pale.png" stays "lanvirel:textures/entities/pale.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// Characters such as "!" are not allowed in an id, so "pale!" makes tryParse return null
		// and the tormentluster texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentluster.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorScorpioidSummonEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorScorpioidSummonEntity animatable, long instanceId, AnimationState<TormentorScorpioidSummonEntity> animationState) {
		// Preview mode bypasses head tracking. A static preview additionally restores every
		// registered bone to its initial snapshot values.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones lacking a snapshot keep this frame's animated pose.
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
		// If the model has no "head" bone, no look rotation is applied.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees are converted to radians; a pitch of 60 yields about 1.047.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(TormentorScorpioidSummonEntity entity, long instanceId, AnimationState<TormentorScorpioidSummonEntity> state, float partialTick) {
		// The restore, super and apply order frames GeckoLib's keyframe pass. The bone lookup
		// passed to apply returns null for names the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
