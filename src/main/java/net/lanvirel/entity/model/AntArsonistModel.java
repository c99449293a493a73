/*
 * Tells GeckoLib which model, animation and texture to use for the ant arsonist, and adjusts its
 * bones each frame. Model and animation lookups prefer the baked assets under an entity/ subfolder
 * and otherwise fall back to the flat folder. The texture lookup expands the entity's texture
 * string into a full resource id. handleAnimations calls BonePoseSupport.restore before the
 * library's animation pass and BonePoseSupport.apply after it, and a static preview resets the
 * bones to their rest pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.AntArsonistEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class AntArsonistModel extends GeoModel<AntArsonistEntity> {
	/**
	 * The entity/ locations are checked against the baked cache first; the flat ones are returned
	 * unchecked when the entity/ version is absent.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/antgiant.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/antgiant.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/antgiant.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/antgiant.animation.json");

	@Override
	public ResourceLocation getModelResource(AntArsonistEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(AntArsonistEntity animatable) {
		String texture = animatable.getTexture();
		// A null or blank value, or "default" or "default texture" in any letter case, resolves to
		// the antgiant texture.
		if (texture == null || texture.isBlank()
				|| texture.equalsIgnoreCase("default")
				|| texture.equalsIgnoreCase("default texture"))
			texture = "antgiant";
		// A bare name becomes lanvirel:textures/entities/<name>, e.g. "red" gives
		// "lanvirel:textures/entities/red.png". A "textures/" prefix keeps its own path, and an id
		// with ":" is used unchanged.
		String id = texture.contains(":") ? texture : "lanvirel:" + (texture.startsWith("textures/") ? texture : "textures/entities/" + texture);
		if (!texture.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null for characters a resource id forbids. For example "Red" yields
		// path "textures/entities/Red.png", whose uppercase letter sends the result to the
		// antgiant fallback.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/antgiant.png");
	}

	@Override
	public ResourceLocation getAnimationResource(AntArsonistEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(AntArsonistEntity animatable, long instanceId, AnimationState<AntArsonistEntity> animationState) {
		// While a preview is active, the method returns here. A static preview first writes each
		// registered bone's initial-snapshot rotation, offset and scale back, undoing the animated
		// pose; bones without a snapshot are left as they are.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot initial = bone.getInitialSnapshot();
					if (initial != null) {
						bone.setRotX(initial.getRotX());
						bone.setRotY(initial.getRotY());
						bone.setRotZ(initial.getRotZ());
						bone.setPosX(initial.getOffsetX());
						bone.setPosY(initial.getOffsetY());
						bone.setPosZ(initial.getOffsetZ());
						bone.setScaleX(initial.getScaleX());
						bone.setScaleY(initial.getScaleY());
						bone.setScaleZ(initial.getScaleZ());
					}
				}
			}
			return;
		}
	}
	@Override
	public void handleAnimations(net.lanvirel.entity.AntArsonistEntity entity, long instanceId, software.bernie.geckolib.animation.AnimationState<net.lanvirel.entity.AntArsonistEntity> state, float partialTick) {
		// The lookup passed to apply turns a bone name the model lacks into null rather than an
		// empty Optional.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, b -> this.getBone(b).orElse(null));
	}
}
