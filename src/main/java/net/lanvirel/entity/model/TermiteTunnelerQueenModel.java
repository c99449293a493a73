/*
 * Supplies GeckoLib resources for the termite queen and poses its bones each frame. Model and
 * animation use the shared termite files, taking the entity/ path when GeckoLibCache has it baked
 * and the flat path otherwise. The texture comes from the entity's texture string and defaults to
 * termitequeen. handleAnimations wraps GeckoLib's animation pass in BonePoseSupport calls, and
 * setCustomAnimations either turns the head or, in a static preview, resets the bones to rest.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TermiteTunnelerQueenEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TermiteTunnelerQueenModel extends GeoModel<TermiteTunnelerQueenEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/termite.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/termite.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/termite.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/termite.animation.json");
	@Override
	public ResourceLocation getModelResource(TermiteTunnelerQueenEntity animatable) {
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TermiteTunnelerQueenEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "termitequeen";
		// Example: "termitequeen" becomes "lanvirel:textures/entities/termitequeen.png". Namespaced
		// values get no prefix and no ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// Text that tryParse rejects, such as upper case letters or spaces, falls back to the
		// termitequeen texture.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/termitequeen.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TermiteTunnelerQueenEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TermiteTunnelerQueenEntity animatable, long instanceId, AnimationState<TermiteTunnelerQueenEntity> animationState) {
		if (!animatable.geckoPreviewActive()) {
			// Outside a preview the head follows the entity's look. Pitch and yaw in degrees are
			// multiplied by π/180, so a yaw of 45 becomes about 0.785 radians. With no head bone
			// or no entity data, the head stays as animated.
			GeoBone head = this.getAnimationProcessor().getBone("head");
			if (head != null) {
				EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
				if (entityData != null) {
					head.setRotX(entityData.headPitch() * 0.017453292F);
					head.setRotY(entityData.netHeadYaw() * 0.017453292F);
				}
			}
			return;
		}
		// A preview that is not static keeps the animated pose. A static one copies each
		// registered bone back to its initial snapshot, offsets included.
		if (!animatable.geckoPreviewStatic()) {
			return;
		}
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
	@Override
	public void handleAnimations(TermiteTunnelerQueenEntity entity, long instanceId, AnimationState<TermiteTunnelerQueenEntity> state, float partialTick) {
		// restore runs before GeckoLib's pass and apply runs after it, so BonePoseSupport's
		// changes sit on top of the animated pose. apply gets null for bone names this model
		// lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
