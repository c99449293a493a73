/*
 * Tells GeckoLib which model, animation and texture to use for the hornet harbinger, and poses its
 * bones each frame. The geo and animation files are shared with HornetHarbingerGiantModel, and
 * they are read from the "entity" subfolder when baked there, otherwise from the flat path. The
 * default texture is "hornetharbinger". Each frame, handleAnimations places GeckoLib's pass
 * between BonePoseSupport.restore and BonePoseSupport.apply. setCustomAnimations either resets
 * bones for a static preview or turns the head toward the entity's look direction.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.HornetHarbingerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class HornetHarbingerModel extends GeoModel<HornetHarbingerEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/hornet.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/hornet.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/hornet.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/hornet.animation.json");

	@Override
	public ResourceLocation getModelResource(HornetHarbingerEntity animatable) {
		// Without the subfolder model baked, the flat location is returned without its own check.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(HornetHarbingerEntity animatable) {
		String raw = animatable.getTexture();
		// The match ignores case but does not trim, so "default " is kept and is later rejected by
		// tryParse, which gives the fallback texture.
		if ((raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))) {
			raw = "hornetharbinger";
		}
		// Namespaced values pass through unchanged, with no ".png". "red" becomes
		// "lanvirel:textures/entities/red.png", and "textures/x" becomes "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only raw is examined, so namespaced values never gain ".png", and "wasp.png" keeps a
		// single suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null instead of throwing on invalid characters such as uppercase, and
		// the fixed hornetharbinger texture is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/hornetharbinger.png");
	}

	@Override
	public ResourceLocation getAnimationResource(HornetHarbingerEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(HornetHarbingerEntity animatable, long instanceId, AnimationState<HornetHarbingerEntity> animationState) {
		// Head tracking never runs in a preview; a moving preview keeps GeckoLib's keyframe pose.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone lacking an initial snapshot keeps its animated pose.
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
		// A missing "head" bone or missing model data leaves the head as animated.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Angles are given in degrees and bones use radians, so a pitch of 60 becomes
				// about 1.047. X and Y overwrite the keyframes, and Z is left alone.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(HornetHarbingerEntity entity, long instanceId, AnimationState<HornetHarbingerEntity> state, float partialTick) {
		// apply must follow the superclass pass, which also runs setCustomAnimations, so that it
		// sees the finished pose for this frame. The lookup returns null for a bone name this
		// model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
