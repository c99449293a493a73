/*
 * Supplies GeckoLib with the model, texture and animation ids for SpiderGoliathEntity and adjusts
 * bone poses each frame. It uses the spidertarantula geometry and animation, preferring the
 * "entity/" folder copy when GeckoLib has baked it and falling back to the flat-folder path.
 * Texture strings become lanvirel PNG ids, with tarantula1 as the default and fallback.
 * handleAnimations runs GeckoLib's processing between BonePoseSupport.restore and apply.
 * setCustomAnimations freezes bones at their initial pose during a static preview.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderGoliathEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderGoliathModel extends GeoModel<SpiderGoliathEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidertarantula.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidertarantula.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidertarantula.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidertarantula.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderGoliathEntity animatable) {
		// When the entity-folder id is not baked, the flat id is returned without checking the
		// cache for it.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderGoliathEntity animatable) {
		String raw = animatable.getTexture();
		// Blank text and both default aliases, matched ignoring case, select tarantula1.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "tarantula1";
		}
		// "web" becomes "lanvirel:textures/entities/web.png" and "textures/x" becomes
		// "lanvirel:textures/x.png". An id with ":" is used verbatim and gets no ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The suffix test reads id, so "tarantula1.png" becomes
		// "lanvirel:textures/entities/tarantula1.png" without a doubled ".png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// tryParse returns null for ids that break ResourceLocation rules, such as uppercase
		// letters, and only then is tarantula1.png used.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tarantula1.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderGoliathEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderGoliathEntity animatable, long instanceId, AnimationState<SpiderGoliathEntity> animationState) {
		// Both preview checks must pass before bones are reset; otherwise the animated pose is
		// untouched.
		if (!animatable.geckoPreviewActive())
			return;
		if (!animatable.geckoPreviewStatic())
			return;
		for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
			BoneSnapshot snapshot = bone.getInitialSnapshot();
			// Position is restored from the snapshot offsets alongside rotation and scale. A bone
			// without a snapshot keeps its current pose.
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
	public void handleAnimations(SpiderGoliathEntity entity, long instanceId, AnimationState<SpiderGoliathEntity> state, float partialTick) {
		// restore runs before GeckoLib's frame processing and apply after it. apply receives a
		// lookup that maps a missing bone name to null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
