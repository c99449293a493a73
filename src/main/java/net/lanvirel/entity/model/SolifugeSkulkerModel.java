/*
 * Supplies GeckoLib with the geometry, animation and texture locations for SolifugeSkulkerEntity,
 * and adjusts its bone poses each frame. Geometry and animation are taken from an "entity"
 * subfolder when GeckoLibCache has baked them, and from top-level files otherwise. The texture
 * comes from the entity's own texture string, with the sunspider texture as the default. Each
 * frame, handleAnimations places the base animation pass between BonePoseSupport.restore and
 * apply. Within that pass, setCustomAnimations either freezes bones at their initial pose for a
 * static preview or turns the "front" bone toward where the entity is looking.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SolifugeSkulkerModel extends GeoModel<SolifugeSkulkerEntity> {

	/**
	 * Preferred locations in the entity subfolder, used only while GeckoLibCache already holds
	 * them baked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/sunspider.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/sunspider.animation.json");

	/**
	 * Top-level fallbacks, returned whenever the subfolder variant is absent from the cache.
	 */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/sunspider.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/sunspider.animation.json");

	@Override
	public ResourceLocation getModelResource(SolifugeSkulkerEntity animatable) {
		// The cache is checked on every call, so the choice follows whatever the cache holds at
		// that moment.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SolifugeSkulkerEntity animatable) {
		String t = animatable.getTexture();
		// Matching is case-insensitive, so "DEFAULT" or "Default Texture" also select the
		// sunspider texture.
		if (t == null || t.isBlank() || t.equalsIgnoreCase("default") || t.equalsIgnoreCase("default texture"))
			t = "sunspider";

		String path;
		if (t.contains(":")) {
			path = t;
		} else {
			// "red" becomes "lanvirel:textures/entities/red.png"; namespaced values get no ".png".
			String sub = t.startsWith("textures/") ? t : ("textures/entities/" + t);
			path = "lanvirel:" + sub;
		}

		if (!t.contains(":") && !path.endsWith(".png"))
			path += ".png";

		// tryParse yields null for characters a resource path forbids; "Red" or "my tex" therefore
		// fall back to the sunspider texture.
		ResourceLocation rl = ResourceLocation.tryParse(path);
		return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/sunspider.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SolifugeSkulkerEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SolifugeSkulkerEntity animatable, long instanceId, AnimationState<SolifugeSkulkerEntity> animationState) {
		// Preview mode returns before head tracking, and a preview that is not static leaves the
		// animated pose untouched.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot s = bone.getInitialSnapshot();
					// Bones without an initial snapshot keep whatever pose they already have.
					if (s == null)
						continue;
					bone.setRotX(s.getRotX());
					bone.setRotY(s.getRotY());
					bone.setRotZ(s.getRotZ());
					bone.setPosX(s.getOffsetX());
					bone.setPosY(s.getOffsetY());
					bone.setPosZ(s.getOffsetZ());
					bone.setScaleX(s.getScaleX());
					bone.setScaleY(s.getScaleY());
					bone.setScaleZ(s.getScaleZ());
				}
			}
			return;
		}
		GeoBone head = getAnimationProcessor().getBone("front");
		if (head != null) {
			EntityModelData d = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (d != null) {
				// Entity model data holds degrees while bones take radians, so a net head yaw of
				// 90 becomes about 1.571. These calls set absolute values, replacing any X and Y
				// rotation the animation gave this bone.
				head.setRotX(d.headPitch() * Mth.DEG_TO_RAD);
				head.setRotY(d.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	@Override
	public void handleAnimations(SolifugeSkulkerEntity entity, long instanceId, AnimationState<SolifugeSkulkerEntity> state, float partialTick) {
		// restore runs before the base pass and apply runs after it, so BonePoseSupport's changes
		// sit on top of this frame's animated and custom pose.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// Bones the model lacks are passed on as null rather than as an empty Optional.
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
