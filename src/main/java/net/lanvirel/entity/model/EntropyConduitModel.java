/*
 * Supplies the entropy_conduit geometry and animation for EntropyConduitEntity and derives its
 * texture from a string the entity reports. Geometry and animation use the entity subfolder when
 * GeckoLib has baked those paths, and the flat folder otherwise. The texture string is normalised
 * into a lanvirel path, with diabolos_decimator as default and fallback. setCustomAnimations only
 * resets bones to their initial pose in a static preview, and handleAnimations surrounds the
 * library pass with BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.EntropyConduitEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class EntropyConduitModel extends GeoModel<EntropyConduitEntity> {
	/**
	 * The entity-folder pair is preferred when baked, and the flat pair is returned unchecked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/entropy_conduit.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/entropy_conduit.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/entropy_conduit.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/entropy_conduit.animation.json");

	@Override
	public ResourceLocation getModelResource(EntropyConduitEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(EntropyConduitEntity animatable) {
		String raw = animatable.getTexture();
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			// Null, blank and either "default" form in any case use diabolos_decimator.
			raw = "diabolos_decimator";
		}
		// Namespaced values are kept as given, with no .png. "core" becomes
		// "lanvirel:textures/entities/core.png", and "textures/q/core" becomes
		// "lanvirel:textures/q/core.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Testing id means "core.png" keeps a single ".png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// Characters tryParse rejects, such as spaces or capitals, send the result to the
		// diabolos_decimator path.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/diabolos_decimator.png");
	}

	@Override
	public ResourceLocation getAnimationResource(EntropyConduitEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(EntropyConduitEntity animatable, long instanceId, AnimationState<EntropyConduitEntity> animationState) {
		// There is no head tracking, so only a static preview alters bones.
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone b : this.getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snap = b.getInitialSnapshot();
					// Bones without an initial snapshot are left as they are.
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
	}

	@Override
	public void handleAnimations(EntropyConduitEntity entity, long instanceId, AnimationState<EntropyConduitEntity> state, float partialTick) {
		// apply runs after the library pass, so its changes override this frame's animation, and
		// unknown bone names reach it as null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
