/*
 * Supplies GeckoLib with the model, texture and animation ids for SpiderFlatEntity, whose model
 * profile can swap in another creature's geometry and animations. Model and animation lookups
 * first try the profile's entity-folder id, then its flat-folder id, accepting either only if
 * GeckoLib has baked it; otherwise they use this class's own spiderflat ids. The profile ids are
 * static fields built once by profileIdentifier and chosen by profileResource. Textures follow the
 * same string-to-path rules as the other spider models, with a hook for a profile texture.
 * handleAnimations surrounds GeckoLib's frame processing with BonePoseSupport calls.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderFlatEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderFlatModel extends GeoModel<SpiderFlatEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderflat.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderflat.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderflat.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderflat.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderFlatEntity animatable) {
		// An unknown profile makes profileResource return null, so both profile attempts are
		// skipped and the spiderflat ids decide. A known profile whose files were never baked is
		// skipped the same way.
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "model", true);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		// This line is reached only when neither profile id is baked. The flat spiderflat id is
		// then returned without a cache check of its own.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderFlatEntity animatable) {
		String raw = animatable.getTexture();
		// Only the exact string "spiderflat" is passed to profileTexture, so any other explicit
		// texture overrides the profile. The answer still goes through the default check below, so
		// a null or blank result ends up as "spiderflat".
		if ("spiderflat".equals(raw))
			raw = animatable.profileTexture(raw);
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "spiderflat";
		}
		// "x" becomes "lanvirel:textures/entities/x.png" and "textures/x" becomes
		// "lanvirel:textures/x.png". An id with ":" is kept as-is without ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse gives null for ids that break ResourceLocation rules, such as uppercase
		// letters, and only then is the fixed spiderflat texture used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spiderflat.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderFlatEntity animatable) {
		// This uses the same three-step order as the model lookup, checked against the baked
		// animation cache. A profile whose model is baked but whose animation is not still gets
		// the spiderflat animation.
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderFlatEntity animatable, long instanceId, AnimationState<SpiderFlatEntity> animationState) {
		// Bones are forced back to their initial snapshot only when the preview is both active and
		// static; otherwise the animated pose stands.
		if (!animatable.geckoPreviewActive())
			return;
		if (!animatable.geckoPreviewStatic())
			return;
		for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
			BoneSnapshot snapshot = bone.getInitialSnapshot();
			// Position comes from the snapshot offsets. Bones that lack a snapshot are left as
			// they are.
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

	/**
	 * These are built once at class load with the same rules used at lookup time. For example,
	 * ("spiderbrood.geo.json", "model", false) gives "lanvirel:geo/entity/spiderbrood.geo.json", and
	 * with flat it gives "lanvirel:geo/spiderbrood.geo.json".
	 */
	private static final ResourceLocation PROFILE_SPIDERBROOD_MODEL = profileIdentifier("spiderbrood.geo.json", "model", false);
	private static final ResourceLocation PROFILE_SPIDERBROOD_MODEL_FLAT = profileIdentifier("spiderbrood.geo.json", "model", true);
	private static final ResourceLocation PROFILE_SPIDERBROOD_ANIM = profileIdentifier("spiderbrood.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_SPIDERBROOD_ANIM_FLAT = profileIdentifier("spiderbrood.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_SCORPIONSTRIKER_MODEL = profileIdentifier("scorpionstriker.geo.json", "model", false);
	private static final ResourceLocation PROFILE_SCORPIONSTRIKER_MODEL_FLAT = profileIdentifier("scorpionstriker.geo.json", "model", true);
	private static final ResourceLocation PROFILE_SCORPIONSTRIKER_ANIM = profileIdentifier("scorpionstriker.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_SCORPIONSTRIKER_ANIM_FLAT = profileIdentifier("scorpionstriker.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_LONGLEGS_MODEL = profileIdentifier("longlegs.geo.json", "model", false);
	private static final ResourceLocation PROFILE_LONGLEGS_MODEL_FLAT = profileIdentifier("longlegs.geo.json", "model", true);
	private static final ResourceLocation PROFILE_LONGLEGS_ANIM = profileIdentifier("longlegs.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_LONGLEGS_ANIM_FLAT = profileIdentifier("longlegs.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_WATERROACH_MODEL = profileIdentifier("waterroach.geo.json", "model", false);
	private static final ResourceLocation PROFILE_WATERROACH_MODEL_FLAT = profileIdentifier("waterroach.geo.json", "model", true);
	private static final ResourceLocation PROFILE_WATERROACH_ANIM = profileIdentifier("waterroach.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_WATERROACH_ANIM_FLAT = profileIdentifier("waterroach.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_CENTIPEDEEVICTOR_MODEL = profileIdentifier("centipedeevictor.geo.json", "model", false);
	private static final ResourceLocation PROFILE_CENTIPEDEEVICTOR_MODEL_FLAT = profileIdentifier("centipedeevictor.geo.json", "model", true);
	private static final ResourceLocation PROFILE_CENTIPEDEEVICTOR_ANIM = profileIdentifier("centipedeevictor.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_CENTIPEDEEVICTOR_ANIM_FLAT = profileIdentifier("centipedeevictor.animation.json", "animation", true);

	/**
	 * Maps a profile name and a kind to one of the precomputed ids. Any kind other than "model" is
	 * treated as an animation, and names outside the five cases give null.
	 */
	private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
		return switch (profile) {
			case "spiderbrood" -> kind.equals("model") ? (flat ? PROFILE_SPIDERBROOD_MODEL_FLAT : PROFILE_SPIDERBROOD_MODEL) : (flat ? PROFILE_SPIDERBROOD_ANIM_FLAT : PROFILE_SPIDERBROOD_ANIM);
			case "scorpionstriker" -> kind.equals("model") ? (flat ? PROFILE_SCORPIONSTRIKER_MODEL_FLAT : PROFILE_SCORPIONSTRIKER_MODEL) : (flat ? PROFILE_SCORPIONSTRIKER_ANIM_FLAT : PROFILE_SCORPIONSTRIKER_ANIM);
			case "longlegs" -> kind.equals("model") ? (flat ? PROFILE_LONGLEGS_MODEL_FLAT : PROFILE_LONGLEGS_MODEL) : (flat ? PROFILE_LONGLEGS_ANIM_FLAT : PROFILE_LONGLEGS_ANIM);
			case "waterroach" -> kind.equals("model") ? (flat ? PROFILE_WATERROACH_MODEL_FLAT : PROFILE_WATERROACH_MODEL) : (flat ? PROFILE_WATERROACH_ANIM_FLAT : PROFILE_WATERROACH_ANIM);
			case "centipedeevictor" -> kind.equals("model") ? (flat ? PROFILE_CENTIPEDEEVICTOR_MODEL_FLAT : PROFILE_CENTIPEDEEVICTOR_MODEL) : (flat ? PROFILE_CENTIPEDEEVICTOR_ANIM_FLAT : PROFILE_CENTIPEDEEVICTOR_ANIM);
			default -> null;
		};
	}

	// Builds "lanvirel:geo/[entity/]<base>.geo.json" or the animation equivalent; full ids are taken as-is.
	private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
		// Null or blank input gives null, which the lookups above treat as having no profile id.
		if (raw == null || raw.isBlank())
			return null;
		// Whitespace is trimmed before the ":" test, so a full id such as " a:b " is parsed as
		// "a:b" with no suffix handling.
		raw = raw.trim();
		if (raw.contains(":"))
			return ResourceLocation.tryParse(raw);
		// Both suffixes are stripped whatever the kind, so the right one can be added back. For
		// example, ("longlegs.geo.json", "animation", false) gives base "longlegs" and path
		// "animations/entity/longlegs.animation.json".
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
		return ResourceLocation.tryParse("lanvirel:" + path);
	}

	@Override
	public void handleAnimations(SpiderFlatEntity entity, long instanceId, AnimationState<SpiderFlatEntity> state, float partialTick) {
		// restore comes before GeckoLib's processing and apply after it. apply gets a name lookup
		// that returns null for bones this model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
