/*
 * Supplies GeckoLib with the geometry, animation and texture locations for SpiderRecluseEntity.
 * The model and animation files come from the entity/ subfolder when the baked cache holds them,
 * otherwise from the top-level folder. Each frame, handleAnimations calls BonePoseSupport.restore,
 * then the library's pass, which ends in setCustomAnimations, and then BonePoseSupport.apply with
 * a bone lookup that yields null for unknown names. Outside a preview, setCustomAnimations changes
 * nothing; a static preview sets each bone to its initial snapshot.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderRecluseEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderRecluseModel extends GeoModel<SpiderRecluseEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spider_recluse.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spider_recluse.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spider_recluse.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spider_recluse.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderRecluseEntity animatable) {
		// Finding the entity/ model in the baked cache selects it; otherwise the flat path is
		// returned without a check.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderRecluseEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "spider_recluse_2";
		// "default" matches in any letter case. A plain name "n" becomes
		// "lanvirel:textures/entities/n.png", and ids with a namespace are kept verbatim.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// "textures/n" becomes "lanvirel:textures/n.png", while "n.png" keeps a single suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// A null from tryParse means the built id was illegal, and the fixed default texture is
		// returned instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spider_recluse_2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderRecluseEntity animatable) {
		// The entity/ animation is used if baked, else the top-level file.
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderRecluseEntity animatable, long instanceId, AnimationState<SpiderRecluseEntity> animationState) {
		// Previews return before anything else, so only a static one changes bones.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Static preview: put every bone back to its initial pose
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// A null initial snapshot leaves that bone as the animation set it.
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
	public void handleAnimations(SpiderRecluseEntity entity, long instanceId, AnimationState<SpiderRecluseEntity> state, float partialTick) {
		// restore precedes the library pass and apply follows it, so BonePoseSupport has the last
		// word on the pose.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
