/*
 * Chooses the GeckoLib model, animation and texture for a TamedTarantulaEntity and adjusts its
 * bones each frame. Model and animation lookups map the entity's model profile through
 * profileResource to ids that profileIdentifier builds once, and keep the first id that
 * GeckoLibCache has baked. The entity/ path is tried before the flat path, and the generic
 * tarantula files come last. handleAnimations wraps GeckoLib's animation pass in BonePoseSupport
 * calls, and setCustomAnimations holds bones at rest during a static preview.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TamedTarantulaModel extends GeoModel<TamedTarantulaEntity> {
	/**
	 * Generic fallbacks. MODEL_ENTITY and ANIM_ENTITY are checked against the baked cache, while
	 * the flat ids are returned unchecked as the last resort.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidertarantula.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidertarantula.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidertarantula.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidertarantula.animation.json");
	@Override
	public ResourceLocation getModelResource(TamedTarantulaEntity animatable) {
		// A profile with no mapping gives null and goes straight to the defaults. A profile id is
		// returned only once it is baked, so a profile whose files did not load falls back to the
		// generic model.
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "model", true);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TamedTarantulaEntity animatable) {
		// Only the exact default name "tarantula1" is passed to profileTexture, so any other
		// stored texture wins over the profile.
		String raw = animatable.getTexture();
		if (raw.equals("tarantula1"))
			raw = animatable.profileTexture(raw);
		// A null or blank profile result, or "default" in any letter case, reduces to tarantula1.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tarantula1";
		// Example: "tarantula2" becomes "lanvirel:textures/entities/tarantula2.png", and
		// "textures/x" becomes "lanvirel:textures/x.png". A value with ':' is used unchanged and
		// gets no ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse gives null for text a ResourceLocation rejects, such as upper case letters or
		// spaces, and the tarantula1 texture is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tarantula1.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TamedTarantulaEntity animatable) {
		// This is checked against the baked animation cache on its own. A profile whose model is
		// baked but whose animation is not gets paired with the generic tarantula animation.
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TamedTarantulaEntity animatable, long instanceId, AnimationState<TamedTarantulaEntity> animationState) {
		if (!animatable.geckoPreviewActive()) {
			return;
		}
		if (!animatable.geckoPreviewStatic()) {
			return;
		}
		// In a static preview each registered bone is copied back to its initial snapshot, which
		// overwrites this frame's animated values. Position comes from the snapshot offsets, and
		// bones with no snapshot keep their animated pose.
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

	/**
	 * Profile ids are built once, when the class loads. Example: "spiderwander.geo.json", model,
	 * not flat gives lanvirel:geo/entity/spiderwander.geo.json. The flat variant drops "entity/".
	 */
	private static final ResourceLocation PROFILE_MODEL_SPIDERWANDER = profileIdentifier("spiderwander.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_SPIDERWANDER = profileIdentifier("spiderwander.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_SPIDERWANDER = profileIdentifier("spiderwander.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_SPIDERWANDER = profileIdentifier("spiderwander.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_MODEL_SPIDER_AMBUSHER = profileIdentifier("spider_ambusher.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_SPIDER_AMBUSHER = profileIdentifier("spider_ambusher.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_SPIDER_AMBUSHER = profileIdentifier("spider_ambusher.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_SPIDER_AMBUSHER = profileIdentifier("spider_ambusher.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_MODEL_SPIDERWIDOW = profileIdentifier("spiderwidow.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_SPIDERWIDOW = profileIdentifier("spiderwidow.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_SPIDERWIDOW = profileIdentifier("spiderwidow.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_SPIDERWIDOW = profileIdentifier("spiderwidow.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_MODEL_SPIDER_RECLUSE = profileIdentifier("spider_recluse.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_SPIDER_RECLUSE = profileIdentifier("spider_recluse.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_SPIDER_RECLUSE = profileIdentifier("spider_recluse.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_SPIDER_RECLUSE = profileIdentifier("spider_recluse.animation.json", "animation", true);

	/**
	 * A kind of "model" picks the geo id, and any other kind picks the animation id. Unknown
	 * profiles return null.
	 */
	private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
		return switch (profile) {
			case "spiderwander" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_SPIDERWANDER : PROFILE_MODEL_SPIDERWANDER) : (flat ? PROFILE_ANIM_FLAT_SPIDERWANDER : PROFILE_ANIM_SPIDERWANDER);
			case "spider_ambusher" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_SPIDER_AMBUSHER : PROFILE_MODEL_SPIDER_AMBUSHER) : (flat ? PROFILE_ANIM_FLAT_SPIDER_AMBUSHER : PROFILE_ANIM_SPIDER_AMBUSHER);
			case "spiderwidow" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_SPIDERWIDOW : PROFILE_MODEL_SPIDERWIDOW) : (flat ? PROFILE_ANIM_FLAT_SPIDERWIDOW : PROFILE_ANIM_SPIDERWIDOW);
			case "spider_recluse" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_SPIDER_RECLUSE : PROFILE_MODEL_SPIDER_RECLUSE) : (flat ? PROFILE_ANIM_FLAT_SPIDER_RECLUSE : PROFILE_ANIM_SPIDER_RECLUSE);
			default -> null;
		};
	}

	/**
	 * A blank name gives null, and a namespaced one is parsed unchanged, ignoring kind and flat.
	 * Otherwise both suffixes are stripped so that only the one matching kind is appended.
	 * Example: "spider_recluse.animation.json", animation, flat gives
	 * lanvirel:animations/spider_recluse.animation.json.
	 */
	private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		if (raw.contains(":"))
			return ResourceLocation.tryParse(raw);
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
		return ResourceLocation.tryParse("lanvirel:" + path);
	}
	@Override
	public void handleAnimations(TamedTarantulaEntity entity, long instanceId, AnimationState<TamedTarantulaEntity> state, float partialTick) {
		// restore runs before GeckoLib's pass and apply runs after it, so BonePoseSupport's
		// changes land on top of the animated pose, including what setCustomAnimations set. The
		// lookup gives null for a bone name this model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
