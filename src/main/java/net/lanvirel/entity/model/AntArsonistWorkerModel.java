/*
 * Chooses the GeckoLib geometry, animation and texture for the ant arsonist worker, with an
 * optional model profile that swaps in other assets when they are baked. Model and animation
 * lookups fall through four candidates: profile entity/ path, profile flat path, default entity/
 * path, and default flat path. The last of these is returned without checking GeckoLibCache. The
 * texture comes from the entity's texture string, with the default name routed through the
 * entity's profile texture. After the library's animation pass, the head tracks the look direction
 * unless a preview is active.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class AntArsonistWorkerModel extends GeoModel<AntArsonistWorkerEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/antgiant.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/antgiant.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/antgiant.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/antgiant.animation.json");

	@Override
	public ResourceLocation getModelResource(AntArsonistWorkerEntity animatable) {
		// The entity/ variant of a profile model is tried before its flat variant; a null id from
		// an unknown profile skips the cache check.
		ResourceLocation profileModel = profileResource(animatable.getModelProfile(), "model", false);
		if (profileModel != null && GeckoLibCache.getBakedModels().containsKey(profileModel))
			return profileModel;
		profileModel = profileResource(animatable.getModelProfile(), "model", true);
		if (profileModel != null && GeckoLibCache.getBakedModels().containsKey(profileModel))
			return profileModel;
		// Reached when no profile asset is baked. MODEL_FLAT is the fallback even if it is not in
		// the cache either.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(AntArsonistWorkerEntity animatable) {
		String texture = animatable.getTexture();
		// profileTexture is consulted only for the exact default "antgiant". Its result may be a
		// bare name, a "textures/" path or a namespaced id, and each is expanded below like any
		// other value.
		if (texture.equals("antgiant"))
			texture = animatable.profileTexture(texture);
		if (texture == null || texture.isBlank()
				|| texture.equalsIgnoreCase("default")
				|| texture.equalsIgnoreCase("default texture"))
			texture = "antgiant";
		// For example, "red" gives "lanvirel:textures/entities/red.png". "textures/..." keeps its
		// own path, and an id with ":" is used unchanged, with no ".png" added.
		String id = texture.contains(":") ? texture : "lanvirel:" + (texture.startsWith("textures/") ? texture : "textures/entities/" + texture);
		if (!texture.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// When the built id is not a valid resource location, for example
		// "lanvirel:textures/entities/My Ant.png", the antgiant texture is used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/antgiant.png");
	}

	@Override
	public ResourceLocation getAnimationResource(AntArsonistWorkerEntity animatable) {
		// Same fallback chain as the model lookup, checked against baked animations.
		ResourceLocation profileAnimation = profileResource(animatable.getModelProfile(), "animation", false);
		if (profileAnimation != null && GeckoLibCache.getBakedAnimations().containsKey(profileAnimation))
			return profileAnimation;
		profileAnimation = profileResource(animatable.getModelProfile(), "animation", true);
		if (profileAnimation != null && GeckoLibCache.getBakedAnimations().containsKey(profileAnimation))
			return profileAnimation;
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(AntArsonistWorkerEntity animatable, long instanceId, AnimationState<AntArsonistWorkerEntity> animationState) {
		// Any active preview returns early and skips the head tracking. When the preview is
		// static, bones with an initial snapshot are put back to their rest values on all nine
		// channels.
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

		// The head is looked up by the literal name "head", and a model without that bone is left
		// untouched.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees become radians for the bone; a net head yaw of -90° sets rotation Y to
				// about -1.571.
				head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
				head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	/**
	 * These are resolved once at class load. For example, the animation entry gives
	 * lanvirel:animations/entity/termite.animation.json, and the flat variant drops entity/.
	 */
	private static final ResourceLocation PROFILE_MODEL = profileIdentifier("termite.geo.json", "model", false);
	/**
	 * Each field holds the result of one of the four combinations of model or animation role and
	 * entity/ or flat folder for the same base name.
	 */
	private static final ResourceLocation PROFILE_MODEL_FLAT = profileIdentifier("termite.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM = profileIdentifier("termite.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT = profileIdentifier("termite.animation.json", "animation", true);

	private static ResourceLocation profileResource(String profile, String role, boolean flat) {
		// Only the one literal profile maps to assets; every other value yields null and leaves
		// the default chain in charge.
		return switch (profile) {
			case "patreon_reskin" -> role.equals("model")
					? flat ? PROFILE_MODEL_FLAT : PROFILE_MODEL
					: flat ? PROFILE_ANIM_FLAT : PROFILE_ANIM;
			default -> null;
		};
	}

	/**
	 * Builds a lanvirel id from a file name: geo/ for models, animations/ for anything else, with
	 * entity/ inserted unless flat. For example "termite.geo.json" with role "animation" and flat
	 * unset gives "lanvirel:animations/entity/termite.animation.json".
	 */
	private static ResourceLocation profileIdentifier(String value, String role, boolean flat) {
		if (value == null || value.isBlank())
			return null;
		value = value.trim();
		// A namespaced value is parsed unchanged; tryParse may return null for it.
		if (value.contains(":"))
			return ResourceLocation.tryParse(value);
		String base = value.replace(".geo.json", "").replace(".animation.json", "");
		String suffix = role.equals("model") ? ".geo.json" : ".animation.json";
		String path = role.equals("model") ? "geo/" : "animations/";
		path += flat ? "" : "entity/";
		path += base + suffix;
		return ResourceLocation.tryParse("lanvirel:" + path);
	}

	@Override
	public void handleAnimations(net.lanvirel.entity.AntArsonistWorkerEntity entity, long instanceId, software.bernie.geckolib.animation.AnimationState<net.lanvirel.entity.AntArsonistWorkerEntity> state, float partialTick) {
		// The bone lookup maps names absent from the model to null for apply.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, b -> this.getBone(b).orElse(null));
	}
}
