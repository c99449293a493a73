/*
 * Chooses the geometry, animation and texture for the tier-four tormentor and adjusts its bones
 * each frame. It uses the same default "tormentor" asset paths that TormentorSummonModel falls
 * back to. The subfolder file is used when GeckoLibCache has baked it, and otherwise the flat path
 * is returned unchecked. Each frame, handleAnimations runs the parent animation pass between
 * BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorT4Entity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorT4Model extends GeoModel<TormentorT4Entity> {
	private static final ResourceLocation MODEL_ENTITY =
			ResourceLocation.parse("lanvirel:geo/entity/tormentor.geo.json");
	private static final ResourceLocation ANIM_ENTITY =
			ResourceLocation.parse("lanvirel:animations/entity/tormentor.animation.json");

	// Fallback to the top-level folders if the assets are stored flat.
	private static final ResourceLocation MODEL_FLAT =
			ResourceLocation.parse("lanvirel:geo/tormentor.geo.json");
	private static final ResourceLocation ANIM_FLAT =
			ResourceLocation.parse("lanvirel:animations/tormentor.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorT4Entity animatable) {
		// Only the subfolder id is checked, so a missing flat asset still comes back as the flat
		// id.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorT4Entity animatable) {
		String raw = animatable.getTexture();
		// Sentinels are compared case-insensitively and untrimmed, so " default" becomes a file
		// name rather than the default.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentor";
		// A namespaced id is kept verbatim without ".png". A bare "x" becomes
		// "lanvirel:textures/entities/x.png", while "textures/x" keeps its folder.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// ".png" is added only to non-namespaced ids that lack it, so "tormentor.png" is not
		// doubled.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// Forbidden characters such as uppercase letters make tryParse return null, and the fixed
		// tormentor texture is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentor.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorT4Entity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorT4Entity animatable, long instanceId, AnimationState<TormentorT4Entity> animationState) {
		// Bones are adjusted only during an active static preview. Every other state leaves the
		// animated pose untouched.
		if (!animatable.geckoPreviewActive())
			return;
		if (animatable.geckoPreviewStatic()) {
			// Pins each bone with an initial snapshot to its rest rotation, offset and scale.
			// Bones without one are skipped.
			for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
				BoneSnapshot p = bone.getInitialSnapshot();
				if (p == null)
					continue;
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
			return;
		}
	}

	@Override
	public void handleAnimations(TormentorT4Entity entity, long instanceId, AnimationState<TormentorT4Entity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// The lookup returns null for bone names this model does not have.
		BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
