package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderReaperEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Supplies GeckoLib with the geometry, animation and texture locations for SpiderReaperEntity. The
 * model and animation files come from the entity/ subfolder when the baked cache holds them,
 * otherwise from the top-level folder. Each frame, handleAnimations calls BonePoseSupport.restore,
 * then the library's pass, which ends in setCustomAnimations, and then BonePoseSupport.apply with
 * a lookup that maps a bone name to the bone or null. Only a static preview changes bones in
 * setCustomAnimations, setting each to its initial snapshot.
 */
public class SpiderReaperModel extends GeoModel<SpiderReaperEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderreaper.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderreaper.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderreaper.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderreaper.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderReaperEntity animatable) {
		// The baked cache is keyed by location, so this picks the entity/ model only if it loaded.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderReaperEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank and "default" in any letter case all use the "spiderreaper" texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "spiderreaper";
		// Namespaced ids skip the prefix and the ".png" suffix. "textures/r" becomes
		// "lanvirel:textures/r.png" and "r" becomes "lanvirel:textures/entities/r.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// "r.png" already ends in ".png" and gets no second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id with characters a location forbids makes tryParse return null, which selects the
		// fixed default path.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spiderreaper.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderReaperEntity animatable) {
		// The entity/ animation is used only if baked; otherwise the top-level file is returned
		// unchecked.
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderReaperEntity animatable, long instanceId, AnimationState<SpiderReaperEntity> animationState) {
		// Previews leave early, so nothing after this block runs for them.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Static preview: put every bone back to its initial pose
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones lacking an initial snapshot keep their animated pose.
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
	}

	@Override
	public void handleAnimations(SpiderReaperEntity entity, long instanceId, AnimationState<SpiderReaperEntity> state, float partialTick) {
		// restore runs before the library pass and apply runs after it, so the support pose
		// overrides the keyframes for this frame.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
