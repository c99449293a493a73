/*
 * Supplies GeckoLib with the model, animation and texture ids for the segmented body entity, and
 * adjusts its bones each frame. Model and animation ids prefer a file under an entity subfolder
 * once GeckoLib has baked it, and otherwise fall back to a flat path. The texture id is built from
 * the string the entity reports. handleAnimations runs the superclass animation pass between
 * BonePoseSupport.restore and BonePoseSupport.apply. setCustomAnimations does one of three things:
 * it holds bones at their initial pose in a static preview, does nothing in any other preview, or
 * turns the head bone toward the entity's look angles.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SegmentedBodyEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SegmentedBodyModel extends GeoModel<SegmentedBodyEntity> {
	/**
	 * The ids come in pairs: the entity-subfolder id is used when it is in the baked cache, and
	 * the flat id is used otherwise.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/arthropleura.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/arthropleura.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/arthropleura.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/arthropleura.animation.json");

	@Override
	public ResourceLocation getModelResource(SegmentedBodyEntity animatable) {
		// Only the subfolder id is checked; the flat id is returned without a check, so it still
		// goes to GeckoLib when neither file is baked.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
			return MODEL_ENTITY;
		}
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SegmentedBodyEntity animatable) {
		String raw = animatable.getTexture();
		// The default words are matched ignoring case, so "DEFAULT" also resolves to
		// lanvirel:textures/entities/arthropleura.png.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "arthropleura";
		}
		// A namespaced id is kept as is; otherwise "red" becomes
		// "lanvirel:textures/entities/red.png" and "textures/x/red" becomes
		// "lanvirel:textures/x/red.png".
		String id = raw.contains(":")
				? raw
				: "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The test reads raw rather than id, so a namespaced string such as "minecraft:foo" gets
		// no .png suffix.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		// tryParse returns null for characters an id rejects, such as an upper-case letter, and
		// the fixed default texture is then used.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/arthropleura.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SegmentedBodyEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
			return ANIM_ENTITY;
		}
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SegmentedBodyEntity animatable, long instanceId,
			AnimationState<SegmentedBodyEntity> animationState) {
		// Every active preview returns early, and only a static preview also resets the bones, so
		// no head tracking happens in any preview.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone b : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = b.getInitialSnapshot();
					if (p != null) {
						b.setRotX(p.getRotX());
						b.setRotY(p.getRotY());
						b.setRotZ(p.getRotZ());
						b.setPosX(p.getOffsetX());
						b.setPosY(p.getOffsetY());
						b.setPosZ(p.getOffsetZ());
						b.setScaleX(p.getScaleX());
						b.setScaleY(p.getScaleY());
						b.setScaleZ(p.getScaleZ());
					}
				}
			}
			return;
		}
		// A model without a bone of this name simply skips head tracking.
		GeoBone head = getAnimationProcessor().getBone("arthropleura");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// The pitch and yaw are degrees and are set, not added, so they replace the
				// animated X and Y rotation; a headPitch of 90 becomes about 1.5708 radians.
				head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
				head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	@Override
	public void handleAnimations(SegmentedBodyEntity entity, long instanceId, AnimationState<SegmentedBodyEntity> state, float partialTick) {
		// The superclass pass must sit between restore and apply; apply resolves bones by name
		// through getBone and gets null for a name the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> getBone(name).orElse(null));
	}
}
