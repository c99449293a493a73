/*
 * Supplies GeckoLib with the model, texture and animation ids for SpiderInfestorEntity and adjusts
 * bone poses each frame. The spider_infestor geometry and animation are taken from the "entity/"
 * folder when baked there, and from the flat-folder path otherwise. The texture string is turned
 * into a lanvirel PNG id, with sandspider as the default and as the fallback when parsing fails.
 * handleAnimations surrounds GeckoLib's processing with BonePoseSupport.restore and apply. A
 * static preview resets bones to their initial snapshot.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderInfestorEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderInfestorModel extends GeoModel<SpiderInfestorEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spider_infestor.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spider_infestor.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spider_infestor.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spider_infestor.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderInfestorEntity animatable) {
		// The flat id is chosen whenever the entity-folder id is absent from the baked cache; the
		// flat id itself is not checked.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderInfestorEntity animatable) {
		String raw = animatable.getTexture();
		// Whitespace-only text and both default aliases in any case fall back to sandspider.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "sandspider";
		}
		// "web" becomes "lanvirel:textures/entities/web.png" and "textures/x" becomes
		// "lanvirel:textures/x.png". Ids with ":" are used verbatim and never get ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// "sandspider.png" already ends in ".png", so it becomes
		// "lanvirel:textures/entities/sandspider.png" with no second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// This fallback only covers ids that tryParse rejects, for example ones with uppercase
		// letters; a well-formed id for a missing file is still returned.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/sandspider.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderInfestorEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderInfestorEntity animatable, long instanceId, AnimationState<SpiderInfestorEntity> animationState) {
		// Both preview flags must hold before any bone is reset; otherwise GeckoLib's pose stays.
		if (!animatable.geckoPreviewActive())
			return;
		if (!animatable.geckoPreviewStatic())
			return;
		for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
			BoneSnapshot snapshot = bone.getInitialSnapshot();
			// Rotation, position (from the snapshot offsets) and scale return to the snapshot
			// values. Bones without a snapshot are skipped.
			if (snapshot != null) {
				bone.setRotX(snapshot.getRotX());
				bone.setRotY(snapshot.getRotY());
				bone.setRotZ(snapshot.getRotZ());
				bone.setPosX(snapshot.getOffsetX());
				bone.setPosY(snapshot.getOffsetY());
				bone.setPosZ(snapshot.getOffsetZ());
				bone.setScaleX(snapshot.getScaleX());
				bone.setScaleY(snapshot.getScaleY());
				bone.setScaleZ(snapshot.getScaleZ());
			}
		}
	}

	@Override
	public void handleAnimations(SpiderInfestorEntity entity, long instanceId, AnimationState<SpiderInfestorEntity> state, float partialTick) {
		// restore comes before GeckoLib computes the frame and apply after it. apply receives a
		// lookup that gives null for bone names the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
