/*
 * Tells GeckoLib which model, animation and texture to use for the giant enemy spider entity. Geo
 * and animation files come from the "entity" subfolder when baked there and otherwise from the
 * flat path. The texture location is built from the entity's texture string. setCustomAnimations
 * only acts during a static preview, when it puts the bones back to their initial pose.
 * handleAnimations places GeckoLib's animation pass between BonePoseSupport.restore and
 * BonePoseSupport.apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class GiantEnemySpiderModel extends GeoModel<GiantEnemySpiderEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/giantenemyspider.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/giantenemyspider.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/giantenemyspider.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/giantenemyspider.animation.json");

	@Override
	public ResourceLocation getModelResource(GiantEnemySpiderEntity animatable) {
		// The flat path is not checked, so it is returned even when that file is not baked either.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(GiantEnemySpiderEntity animatable) {
		String raw = animatable.getTexture();
		// Matching ignores case but not whitespace; " default" is kept, then fails parsing and
		// reaches the fallback below.
		if ((raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))) {
			raw = "giant_enemy_spider";
		}
		// Namespaced values stay as given, with no ".png". "red" becomes
		// "lanvirel:textures/entities/red.png", and "textures/x" becomes "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// raw is tested rather than id, so a namespaced value stays without ".png", and "web.png"
		// is not given a second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null for a malformed location, for example one with uppercase letters,
		// and the fixed giant_enemy_spider texture is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/giant_enemy_spider.png");
	}

	@Override
	public ResourceLocation getAnimationResource(GiantEnemySpiderEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(GiantEnemySpiderEntity animatable, long instanceId, AnimationState<GiantEnemySpiderEntity> animationState) {
		// No head tracking exists here, so outside a static preview the pose is left exactly as
		// GeckoLib animated it.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					// Bones without an initial snapshot keep their animated values.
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
	public void handleAnimations(GiantEnemySpiderEntity entity, long instanceId, AnimationState<GiantEnemySpiderEntity> state, float partialTick) {
		// apply runs after the superclass pass, which includes setCustomAnimations, so it sees
		// this frame's finished pose. A bone name the model lacks is passed on as null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
	}
}
