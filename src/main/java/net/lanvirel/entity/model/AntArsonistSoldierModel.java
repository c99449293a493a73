/*
 * Resolves GeckoLib assets for the ant arsonist soldier, letting a per-entity model profile
 * override the default ant giant geometry and animation. Each model and animation lookup tries the
 * profile's entity/ path, then its flat path, then the default entity/ path, and finally the
 * unchecked default flat path. Only the baked entries in GeckoLibCache count as present. Profile
 * ids are built once into static fields by profileIdentifier and picked by profileResource.
 * Outside a preview, the head bone follows the entity's look direction after the animation pass
 * has run.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class AntArsonistSoldierModel extends GeoModel<AntArsonistSoldierEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/antgiant.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/antgiant.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/antgiant.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/antgiant.animation.json");

	@Override
	public ResourceLocation getModelResource(AntArsonistSoldierEntity animatable) {
		// profileResource returns null for any unrecognized profile, so ordinary entities skip
		// both profile checks and reach the default assets.
		ResourceLocation profileModel = profileResource(animatable.getModelProfile(), "model", false);
		if (profileModel != null && GeckoLibCache.getBakedModels().containsKey(profileModel))
			return profileModel;
		profileModel = profileResource(animatable.getModelProfile(), "model", true);
		if (profileModel != null && GeckoLibCache.getBakedModels().containsKey(profileModel))
			return profileModel;
		// The flat default is returned without being looked up in the cache, so it is the last
		// resort.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(AntArsonistSoldierEntity animatable) {
		String texture = animatable.getTexture();
		// Only the exact default name "antsoldier" is passed to profileTexture. The null and blank
		// check below then catches an empty result from it and restores "antsoldier".
		if (texture.equals("antsoldier"))
			texture = animatable.profileTexture(texture);
		if (texture == null || texture.isBlank()
				|| texture.equalsIgnoreCase("default")
				|| texture.equalsIgnoreCase("default texture"))
			texture = "antsoldier";
		// For example, "red" gives "lanvirel:textures/entities/red.png". A "textures/" prefix keeps
		// its own path, and an id with ":" also skips the ".png" append.
		String id = texture.contains(":") ? texture : "lanvirel:" + (texture.startsWith("textures/") ? texture : "textures/entities/" + texture);
		if (!texture.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An id that fails to parse, for example one holding a space or an uppercase letter, falls
		// back to the antsoldier texture.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/antsoldier.png");
	}

	@Override
	public ResourceLocation getAnimationResource(AntArsonistSoldierEntity animatable) {
		// Animations use the same four-step order as getModelResource, checked against the baked
		// animation cache instead.
		ResourceLocation profileAnimation = profileResource(animatable.getModelProfile(), "animation", false);
		if (profileAnimation != null && GeckoLibCache.getBakedAnimations().containsKey(profileAnimation))
			return profileAnimation;
		profileAnimation = profileResource(animatable.getModelProfile(), "animation", true);
		if (profileAnimation != null && GeckoLibCache.getBakedAnimations().containsKey(profileAnimation))
			return profileAnimation;
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(AntArsonistSoldierEntity animatable, long instanceId, AnimationState<AntArsonistSoldierEntity> animationState) {
		// A preview always ends the method before the head code runs. Only a static preview also
		// resets each registered bone that has an initial snapshot to its rest rotation, position
		// and scale.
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

		// A model without a bone named "head" skips look tracking silently.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Pitch and yaw arrive in degrees and the bone takes radians; a 45° head pitch
				// becomes about 0.785.
				head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
				head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	/**
	 * These are built once at class load. For example, the model entry gives
	 * lanvirel:geo/entity/termite.geo.json, and the flat variant gives lanvirel:geo/termite.geo.json.
	 */
	private static final ResourceLocation PROFILE_MODEL = profileIdentifier("termite.geo.json", "model", false);
	/**
	 * Static initializers run in textual order, but profileIdentifier is a static method and needs
	 * no earlier field, so these four fields are ready before any instance calls profileResource.
	 */
	private static final ResourceLocation PROFILE_MODEL_FLAT = profileIdentifier("termite.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM = profileIdentifier("termite.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT = profileIdentifier("termite.animation.json", "animation", true);

	private static ResourceLocation profileResource(String profile, String role, boolean flat) {
		// Any role other than "model" selects an animation id.
		return switch (profile) {
			case "patreon_reskin" -> role.equals("model")
					? flat ? PROFILE_MODEL_FLAT : PROFILE_MODEL
					: flat ? PROFILE_ANIM_FLAT : PROFILE_ANIM;
			default -> null;
		};
	}

	private static ResourceLocation profileIdentifier(String value, String role, boolean flat) {
		// Returns null for blank input, and profileResource then hands that null on, which the
		// getters treat as missing.
		if (value == null || value.isBlank())
			return null;
		value = value.trim();
		// A value that already names a namespace is parsed as given, with no folder or suffix
		// added.
		if (value.contains(":"))
			return ResourceLocation.tryParse(value);
		// Both known suffixes are stripped and the role's own suffix is appended. For example
		// "termite.animation.json" with role "model" and flat set gives base "termite" and
		// "lanvirel:geo/termite.geo.json".
		String base = value.replace(".geo.json", "").replace(".animation.json", "");
		String suffix = role.equals("model") ? ".geo.json" : ".animation.json";
		String path = role.equals("model") ? "geo/" : "animations/";
		path += flat ? "" : "entity/";
		path += base + suffix;
		return ResourceLocation.tryParse("lanvirel:" + path);
	}

	@Override
	public void handleAnimations(net.lanvirel.entity.AntArsonistSoldierEntity entity, long instanceId, software.bernie.geckolib.animation.AnimationState<net.lanvirel.entity.AntArsonistSoldierEntity> state, float partialTick) {
		// restore comes before the superclass animation pass and apply after it, on the same
		// frame. Unknown bone names reach apply as null.
		net.lanvirel.client.renderer.BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		net.lanvirel.client.renderer.BonePoseSupport.apply(entity, b -> this.getBone(b).orElse(null));
	}
}
