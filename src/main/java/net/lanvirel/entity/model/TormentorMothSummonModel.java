/*
 * Maps the moth summon entity to its GeckoLib model, animation and texture, and points its
 * full-body bone along the entity's look direction. For the model and animation, the entity/
 * subfolder path is used if present in GeckoLib's baked cache, and otherwise the flat path. A
 * missing or default texture name resolves to tormentmoth. Within a frame, BonePoseSupport.restore
 * precedes GeckoLib's animation pass and BonePoseSupport.apply follows it, and setCustomAnimations
 * handles preview freezing and look rotation.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorMothSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TormentorMothSummonModel extends GeoModel<TormentorMothSummonEntity> {
	/**
	 * Returned when baked; otherwise the flat id below is used without being checked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorMothSummonEntity animatable) {
		// Checked on each call against the current baked map, so the choice can change after
		// resources reload.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorMothSummonEntity animatable) {
		String raw = animatable.getTexture();
		// The default words are matched case-insensitively, so "DEFAULT" also gives tormentmoth.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentmoth";
		// A colon marks a full id that is used verbatim. Otherwise "dark" becomes
		// "lanvirel:textures/entities/dark.png", and "textures/a/b" becomes
		// "lanvirel:textures/a/b.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A colon-bearing id is never given ".png", and an id already ending in ".png" is not
		// extended again.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// A space is not allowed in an id, so "dark moth" fails to parse, tryParse gives null, and
		// the tormentmoth texture is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentmoth.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorMothSummonEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorMothSummonEntity animatable, long instanceId, AnimationState<TormentorMothSummonEntity> animationState) {
		// A preview skips look rotation altogether. When it is static, every registered bone is
		// reset to its initial snapshot, overriding this frame's keyframes.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A bone without a snapshot keeps its keyframe values.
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
		// The rotation targets FullBody, so the whole creature tilts and turns. A model without
		// that bone gets no rotation.
		GeoBone head = this.getAnimationProcessor().getBone("FullBody");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// headPitch and netHeadYaw are degrees; multiplying by pi/180 gives radians, so 45
				// becomes about 0.785.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(TormentorMothSummonEntity entity, long instanceId, AnimationState<TormentorMothSummonEntity> state, float partialTick) {
		// BonePoseSupport.restore must precede the keyframe pass and BonePoseSupport.apply must
		// follow it. The lambda returns null for a bone name this model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
