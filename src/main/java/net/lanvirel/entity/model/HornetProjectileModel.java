/*
 * Supplies GeckoLib with the model, animation and texture locations for the hornet projectile, and
 * adjusts its bones on each frame. The model and the animation each use the copy under the entity/
 * folder when GeckoLib has baked it, and the flat path otherwise. The texture comes from the
 * entity's own texture string, which is turned into a lanvirel location with a fixed fallback. On
 * each frame, handleAnimations runs the base pass between BonePoseSupport.restore and apply.
 * setCustomAnimations either freezes a static preview at its initial pose or turns the head to
 * match the entity's look angles.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.HornetProjectileEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class HornetProjectileModel extends GeoModel<HornetProjectileEntity> {

	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/hornet.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/hornet.animation.json");
	/**
	 * These flat paths are the fallbacks when the entity/ variants are not in the cache. Their own
	 * presence is never checked.
	 */
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/hornet.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/hornet.animation.json");

	@Override
	public ResourceLocation getModelResource(HornetProjectileEntity animatable) {
		// The baked cache is checked on every call, so the choice follows whichever models are
		// baked at that moment.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(HornetProjectileEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, and "default" or "default texture" in any letter case all fall back to the
		// built-in hornet texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "hornetharbinger2";
		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Namespaced ids are used exactly as given, with no .png added. For example, "red" becomes
		// lanvirel:textures/entities/red.png.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null instead of throwing when the id has characters that a resource
		// location forbids, such as upper-case letters. So "Red" fails here, and the fixed default
		// texture is returned.
		var resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/hornetharbinger2.png");
	}

	@Override
	public ResourceLocation getAnimationResource(HornetProjectileEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(HornetProjectileEntity animatable, long instanceId, AnimationState<HornetProjectileEntity> animationState) {
		// In preview mode the method returns before head tracking. A non-static preview touches no
		// bone at all.
		if (animatable.geckoPreviewActive()) {
			// Static preview holds every bone at its initial pose
			if (animatable.geckoPreviewStatic()) {
				// Each registered bone is reset to the rotation, offset and scale of its initial
				// snapshot. A bone with no snapshot keeps its current pose.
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
		GeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Entity angles come in degrees and bones take radians, so a pitch of 90 becomes
				// about 1.571. Only the X and Y rotation of the head are overwritten, and Z stays
				// as the animation left it.
				head.setRotX(entityData.headPitch() * ((float)Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float)Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(HornetProjectileEntity entity, long instanceId, AnimationState<HornetProjectileEntity> state, float partialTick) {
		// The order matters: restore runs before the base animation pass and apply runs after it.
		// apply gets a lookup that maps a bone name to its GeoBone, or to null when the model has
		// no bone of that name.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}

}
