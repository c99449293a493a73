/*
 * Resolves geometry, animation and texture for the trisector entity and edits its bones each
 * frame. Geometry and animation prefer the files in the "entity" subfolder when GeckoLib's baked
 * cache holds them, and otherwise return the flat paths without checking them. The texture string
 * is normalised into a lanvirel id, then passed with the entity's saturation value through
 * SaturatedTextures.apply. BonePoseSupport brackets GeckoLib's animation pass, and a static
 * preview resets all bones to their rest pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.SaturatedTextures;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ArachnoidTrisectorModel extends GeoModel<ArachnoidTrisectorEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/arachnoid_trisector.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/arachnoid_trisector.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/arachnoid_trisector.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/arachnoid_trisector.animation.json");

	@Override
	public ResourceLocation getModelResource(ArachnoidTrisectorEntity animatable) {
		// This is checked on each call, so the result follows the cache as it stands at that
		// moment.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	/**
	 * Default markers are null, blank, "default" and "default texture" (case ignored), and they
	 * become "arachnoid_trisector". An id containing ':' is used unchanged and gets no ".png".
	 * "textures/foo" becomes "lanvirel:textures/foo.png", and "foo" becomes
	 * "lanvirel:textures/entities/foo.png".
	 */
	@Override
	public ResourceLocation getTextureResource(ArachnoidTrisectorEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "arachnoid_trisector";
		// Because id always gains a colon from the "lanvirel:" prefix, the suffix check below
		// tests raw to tell a full id that was given apart from one built here.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// The fallback also goes through SaturatedTextures.apply with textureSaturation(), so the
		// location returned is whatever that call yields.
		return SaturatedTextures.apply(resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/arachnoid_trisector.png"), animatable.textureSaturation());
	}

	@Override
	public ResourceLocation getAnimationResource(ArachnoidTrisectorEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ArachnoidTrisectorEntity animatable, long instanceId, AnimationState<ArachnoidTrisectorEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			// Each registered bone is set back to the rotation, offset and scale of its initial
			// snapshot. Bones without a snapshot stay unchanged.
			if (animatable.geckoPreviewStatic()) {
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
			// Any active preview, static or not, ends here.
			return;
		}
	}

	@Override
	public void handleAnimations(ArachnoidTrisectorEntity entity, long instanceId, AnimationState<ArachnoidTrisectorEntity> state, float partialTick) {
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
