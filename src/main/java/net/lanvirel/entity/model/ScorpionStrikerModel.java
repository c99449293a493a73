/*
 * Gives GeckoLib the geometry, animation and texture for the scorpion striker entity. It uses the
 * scorpionstriker geometry and animation files and a sunscorpion texture by default. Geometry and
 * animation ids are chosen per call by checking GeckoLib's baked cache for the entity-folder id
 * and falling back to the root-folder id. A static preview resets registered bones to their
 * initial pose, and BonePoseSupport calls bracket each animation pass.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpionStrikerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ScorpionStrikerModel extends GeoModel<ScorpionStrikerEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/scorpionstriker.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/scorpionstriker.animation.json");

	/** Fallback if geckolib resources are flattened into root folders. */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/scorpionstriker.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/scorpionstriker.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpionStrikerEntity animatable) {
		// On every call the entity-folder id wins if baked; otherwise the flat id is returned
		// unchecked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpionStrikerEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank and case-insensitive "default" or "default texture" values select the
		// sunscorpion texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "sunscorpion";
		// Namespaced ids are taken as given and get no ".png". Bare names such as "sand" become
		// "lanvirel:textures/entities/sand.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The check is on id, so a raw "textures/entities/sand.png" keeps its single extension.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// If tryParse rejects the id, for example one containing spaces or capitals, the fixed
		// sunscorpion texture is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/sunscorpion.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpionStrikerEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpionStrikerEntity animatable, long instanceId, AnimationState<ScorpionStrikerEntity> animationState) {
		// Any active preview ends the method here, and only a static one resets bones.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones lacking an initial snapshot are left in their animated pose.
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
			// Without an active preview this method changes nothing.
			return;
		}
	}

	@Override
	public void handleAnimations(ScorpionStrikerEntity entity, long instanceId,
			AnimationState<ScorpionStrikerEntity> state, float partialTick) {
		// restore runs before the base GeckoLib pass and apply after it, with a lookup that yields
		// null for names this model has no bone for.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}

}
