/*
 * Resolves the GeckoLib model, animation and texture ids for the moth shadow clone entity, which
 * uses the spidermothdweller files, and poses its bones each frame. The entity-subfolder resources
 * are chosen once baked, and flat paths otherwise. The texture string on the entity becomes a
 * lanvirel id, and fullshadow is the default. Outside previews, the head bone follows the view
 * angles. BonePoseSupport.restore and apply surround GeckoLib's frame pass.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MothShadowCloneEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class MothShadowCloneModel extends GeoModel<MothShadowCloneEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

	/**
	 * The flat fallback is not checked against the baked cache.
	 */
	public ResourceLocation getModelResource(MothShadowCloneEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	public ResourceLocation getTextureResource(MothShadowCloneEntity animatable) {
		String raw = animatable.getTexture();
		// Case is ignored, so "Default Texture" also means fullshadow.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "fullshadow";
		// Without a colon, the name is prefixed with lanvirel and .png is added once. Example: "dim"
		// becomes "lanvirel:textures/entities/dim.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null instead of throwing when the id has characters ResourceLocation
		// rejects, such as uppercase, and fullshadow.png then applies.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/fullshadow.png");
	}

	public ResourceLocation getAnimationResource(MothShadowCloneEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(MothShadowCloneEntity animatable, long instanceId, AnimationState<MothShadowCloneEntity> animationState) {
		// Every preview returns before head tracking. A static one first resets bones to their
		// initial snapshots, overriding the keyframes from this frame.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot snapshot = bone.getInitialSnapshot();
					if (snapshot == null)
						continue;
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
			return;
		}
		// The head is left alone if the bone is missing or the state carries no entity model data.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData headData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (headData != null) {
				head.setRotX(headData.headPitch() * Mth.DEG_TO_RAD);
				// The angles are in degrees. For example, a netHeadYaw of 180 becomes π radians.
				head.setRotY(headData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	@Override
	public void handleAnimations(MothShadowCloneEntity entity, long instanceId, AnimationState<MothShadowCloneEntity> state, float partialTick) {
		// apply runs after GeckoLib's pass, so keyframes do not overwrite it. The lookup returns
		// null for a bone name the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
