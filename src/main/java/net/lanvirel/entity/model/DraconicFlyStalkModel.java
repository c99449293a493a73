/*
 * Resolves the geometry, animation and texture for DraconicFlyStalkEntity, using the same
 * draconicvoidlasher assets as the clone model, and poses its bones each frame. Asset paths prefer
 * an entity subfolder when GeckoLib's cache holds them. The texture string from the entity is
 * normalised into a lanvirel path, and an unparsable result falls back to draconicvoidlasherpower.
 * handleAnimations brackets the library pass with BonePoseSupport, and inside that pass
 * setCustomAnimations either resets bones for a static preview or aims the head.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class DraconicFlyStalkModel extends GeoModel<DraconicFlyStalkEntity> {
	/**
	 * Only the entity-folder paths are looked up in the baked caches. If they are missing, the
	 * flat paths are used as given.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/draconicvoidlasher.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/draconicvoidlasher.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/draconicvoidlasher.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/draconicvoidlasher.animation.json");

	@Override
	public ResourceLocation getModelResource(DraconicFlyStalkEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(DraconicFlyStalkEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank and either spelling of "default" in any letter case all select the same
		// built-in texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "draconicvoidlasherpower";
		}
		// Example: "foo" gives "lanvirel:textures/entities/foo.png". A value starting with
		// "textures/" only gets the namespace. One containing ":" is taken as is, and no .png is
		// ever added to it.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The check runs on id, not raw, so "foo.png" is not given a second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// A null result, such as from a space in "my tex", swaps in the fixed default location.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/draconicvoidlasherpower.png");
	}

	@Override
	public ResourceLocation getAnimationResource(DraconicFlyStalkEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(DraconicFlyStalkEntity animatable, long instanceId, AnimationState<DraconicFlyStalkEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone b : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snap = b.getInitialSnapshot();
					// A bone with no initial snapshot is skipped and keeps its current transform.
					if (snap != null) {
						b.setRotX(snap.getRotX());
						b.setRotY(snap.getRotY());
						b.setRotZ(snap.getRotZ());
						b.setPosX(snap.getOffsetX());
						b.setPosY(snap.getOffsetY());
						b.setPosZ(snap.getOffsetZ());
						b.setScaleX(snap.getScaleX());
						b.setScaleY(snap.getScaleY());
						b.setScaleZ(snap.getScaleZ());
					}
				}
			}
			return;
		}
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			// Without entity model data in the state, the head bone keeps its animated rotation.
			EntityModelData em = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (em != null) {
				// Degrees to radians
				head.setRotX(em.headPitch() * 0.017453292F);
				head.setRotY(em.netHeadYaw() * 0.017453292F);
			}
		}
	}

	@Override
	public void handleAnimations(DraconicFlyStalkEntity entity, long instanceId, AnimationState<DraconicFlyStalkEntity> state, float partialTick) {
		// Calling restore first and apply last puts any BonePoseSupport pose on top of both the
		// keyframe animation and the head rotation set during the super call.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// A bone name the model does not define reaches BonePoseSupport as null rather than as an
		// empty Optional.
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
