/*
 * Chooses the GeckoLib geometry, animation and texture for the sphere entity and adjusts its bones
 * each frame. Geometry and animation use the "entity" subfolder file when GeckoLibCache has baked
 * it, and otherwise the flat folder. The texture comes from the entity's own texture string. Each
 * frame, handleAnimations runs the parent animation pass between BonePoseSupport.restore and
 * apply. While a static preview is on, setCustomAnimations pins bones to their rest pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorSphereEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorSphereModel extends GeoModel<TormentorSphereEntity> {
	private static final ResourceLocation MODEL_ENTITY =
			ResourceLocation.parse("lanvirel:geo/entity/sphere.geo.json");
	private static final ResourceLocation ANIM_ENTITY =
			ResourceLocation.parse("lanvirel:animations/entity/sphere.animation.json");

	// Fallback to the top-level folders if assets aren't under "entity"
	private static final ResourceLocation MODEL_FLAT =
			ResourceLocation.parse("lanvirel:geo/sphere.geo.json");
	private static final ResourceLocation ANIM_FLAT =
			ResourceLocation.parse("lanvirel:animations/sphere.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorSphereEntity animatable) {
		// Only the subfolder path is checked against the baked cache. The flat path is returned
		// unchecked, so a missing asset shows up as that flat id.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorSphereEntity animatable) {
		String raw = animatable.getTexture();
		// The sentinel names match in any case but are not trimmed, so "DEFAULT" falls back while
		// " default" is treated as a file name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentsphere";
		// A namespaced id passes through untouched and gets no ".png". A bare name goes under
		// textures/entities, so "red" becomes "lanvirel:textures/entities/red.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse yields null for characters Minecraft forbids in paths, and the fixed
		// tormentsphere texture is used instead. For example, "Red" becomes
		// "lanvirel:textures/entities/Red.png", whose uppercase letter fails to parse.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentsphere.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorSphereEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorSphereEntity animatable, long instanceId, AnimationState<TormentorSphereEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Copies rotation, offset and scale from each bone's initial snapshot, which holds
				// the preview in its rest pose. A preview that is active but not static gets no
				// bone changes here.
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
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
			return;
		}
	}

	@Override
	public void handleAnimations(TormentorSphereEntity entity, long instanceId, AnimationState<TormentorSphereEntity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// apply gets a lookup that returns null for any bone name this model lacks.
		BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}

}
