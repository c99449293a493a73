/*
 * Chooses the geometry, animation and texture for the tier-two tormentor and adjusts its bones
 * each frame. Geometry and animation use the "entity" subfolder file when GeckoLibCache has baked
 * it, and otherwise return the flat path unchecked. The texture comes from the entity's texture
 * string, with "tormentort2" as the default. Each frame, handleAnimations runs the parent
 * animation pass between BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorT2Entity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorT2Model extends GeoModel<TormentorT2Entity> {
	private static final ResourceLocation MODEL_ENTITY =
			ResourceLocation.parse("lanvirel:geo/entity/tormentor_t2.geo.json");
	private static final ResourceLocation ANIM_ENTITY =
			ResourceLocation.parse("lanvirel:animations/entity/tormentor_t2.animation.json");

	// Fallback to the top-level folders if assets aren't under "entity"
	private static final ResourceLocation MODEL_FLAT =
			ResourceLocation.parse("lanvirel:geo/tormentor_t2.geo.json");
	private static final ResourceLocation ANIM_FLAT =
			ResourceLocation.parse("lanvirel:animations/tormentor_t2.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorT2Entity animatable) {
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorT2Entity animatable) {
		String raw = animatable.getTexture();
		// The sentinels match in any case but are not trimmed, so "Default Texture" falls back
		// while "default " becomes a file name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentort2";
		// A namespaced id is kept verbatim without ".png". A bare "x" becomes
		// "lanvirel:textures/entities/x.png", while "textures/x" keeps its folder.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only non-namespaced ids get ".png", and never twice: "red.png" becomes
		// "lanvirel:textures/entities/red.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id with characters Minecraft forbids, such as uppercase letters, parses to null, and
		// the fixed tormentort2 texture is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentort2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorT2Entity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorT2Entity animatable, long instanceId, AnimationState<TormentorT2Entity> animationState) {
		// Outside a preview, and in a preview that is not static, bones keep whatever the
		// animation pass set.
		if (!animatable.geckoPreviewActive())
			return;
		if (animatable.geckoPreviewStatic()) {
			// Copies rest rotation, offset and scale from each bone's initial snapshot. Bones
			// without a snapshot are skipped.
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
		}
	}

	@Override
	public void handleAnimations(TormentorT2Entity entity, long instanceId, AnimationState<TormentorT2Entity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// The lookup returns null for bone names this model lacks.
		BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
