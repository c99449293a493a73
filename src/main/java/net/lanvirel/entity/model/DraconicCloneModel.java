/*
 * Supplies GeckoLib with the geometry, animation and texture locations for DraconicCloneEntity and
 * adjusts its bones each frame. Geometry and animation files come from an entity subfolder when
 * GeckoLib has baked them there, and from the flat folder otherwise. The texture comes from a
 * string the entity reports, turned into a lanvirel resource path with a built-in fallback.
 * handleAnimations wraps the library's animation pass between two BonePoseSupport calls, and that
 * pass calls setCustomAnimations, which either freezes a static preview or turns the head bone.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DraconicCloneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class DraconicCloneModel extends GeoModel<DraconicCloneEntity> {
	/**
	 * The entity-folder pair is tried first. The flat pair is returned as the fallback without
	 * checking that it was baked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/draconicvoidlasher.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/draconicvoidlasher.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/draconicvoidlasher.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/draconicvoidlasher.animation.json");

	@Override
	public ResourceLocation getModelResource(DraconicCloneEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(DraconicCloneEntity animatable) {
		String raw = animatable.getTexture();
		// Matching ignores case, so "DEFAULT" or "Default Texture" also select
		// draconicvoidlasherpower, as do null and whitespace-only values.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "draconicvoidlasherpower";
		}
		// A value containing ":" is used unchanged. Otherwise "foo" becomes
		// "lanvirel:textures/entities/foo.png" and "textures/x/foo" becomes
		// "lanvirel:textures/x/foo.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse gives null for characters a resource location rejects, so "Foo", with its
		// capital letter, falls back to the default texture below.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/draconicvoidlasherpower.png");
	}

	@Override
	public ResourceLocation getAnimationResource(DraconicCloneEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(DraconicCloneEntity animatable, long instanceId, AnimationState<DraconicCloneEntity> animationState) {
		// Head tracking is skipped in any preview, and a non-static preview keeps the pose the
		// library produced.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone b : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snap = b.getInitialSnapshot();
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
		// Only pitch (X) and yaw (Y) are written. A 45 degree pitch sets X to about 0.785, while Z
		// keeps its animated value.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData em = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (em != null) {
				// Degrees to radians
				head.setRotX(em.headPitch() * 0.017453292F);
				head.setRotY(em.netHeadYaw() * 0.017453292F);
			}
		}
	}

	@Override
	public void handleAnimations(DraconicCloneEntity entity, long instanceId, AnimationState<DraconicCloneEntity> state, float partialTick) {
		// restore runs before the library's pass and apply runs after it, so the bone changes from
		// apply sit on top of this frame's animated and custom pose.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
