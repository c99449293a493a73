/*
 * Supplies GeckoLib with the geometry, animation and texture locations for SpiderMothSummonEntity,
 * and shapes its bones each frame. The model and animation files come from the entity/ subfolder
 * when the baked cache holds them, otherwise from the top-level folder. Each frame,
 * handleAnimations first calls BonePoseSupport.restore, then the library's own pass, which ends in
 * setCustomAnimations, and then BonePoseSupport.apply. Outside a preview the head bone follows the
 * entity's look angles. While a preview is active, head tracking is skipped, and a static preview
 * pins every bone to its initial snapshot.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderMothSummonModel extends GeoModel<SpiderMothSummonEntity> {

	/**
	 * The entity/ pair is tried first, and the flat pair below is the fallback.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderMothSummonEntity animatable) {
		// Because this checks the baked cache by key, a missing entity/ model selects MODEL_FLAT
		// instead of failing; the flat path itself is never checked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderMothSummonEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank or either "default" spelling all fall back to this texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "horrormothfixed";
		// Ids that already have a namespace pass through unchanged. "foo" becomes
		// "lanvirel:textures/entities/foo.png" and "textures/foo" becomes "lanvirel:textures/foo.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The suffix is added only once: "foo.png" becomes "lanvirel:textures/entities/foo.png",
		// not "foo.png.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null for an illegal id, such as "Foo", whose uppercase letter paths
		// reject, and the fixed default texture is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/horrormothfixed.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderMothSummonEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderMothSummonEntity animatable, long instanceId, AnimationState<SpiderMothSummonEntity> animationState) {
		// A preview returns before head tracking, so the entity's look angles never move bones in
		// a preview.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				// Static preview: put every bone back to its initial pose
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
			return;
		}
		// If the model has no bone named "head", tracking is skipped without error.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Angles arrive in degrees and bones take radians, so a 45 degree pitch becomes 45
				// × π/180 ≈ 0.785.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(SpiderMothSummonEntity entity, long instanceId, AnimationState<SpiderMothSummonEntity> state, float partialTick) {
		// Restore runs before the library pass and apply after it, so the pose from
		// BonePoseSupport sits on top of that frame's animation.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
