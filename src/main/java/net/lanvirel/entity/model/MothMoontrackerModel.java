/*
 * Gives GeckoLib the model, animation and texture ids for the moth moontracker entity, which uses
 * the mothlarvae files, and poses its bones each frame. The entity-subfolder files are preferred
 * when GeckoLib has baked them. The texture comes from the entity's texture string, and
 * mothlarvae2 is the default. Outside previews, the head bone follows the look pitch and yaw.
 * handleAnimations places GeckoLib's pass between BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MothMoontrackerEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class MothMoontrackerModel extends GeoModel<MothMoontrackerEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/mothlarvae.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/mothlarvae.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/mothlarvae.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/mothlarvae.animation.json");

	/**
	 * The flat path is returned unchecked when the entity-folder model is not baked.
	 */
	public ResourceLocation getModelResource(MothMoontrackerEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	public ResourceLocation getTextureResource(MothMoontrackerEntity animatable) {
		String raw = animatable.getTexture();
		// The checks ignore case, so "DEFAULT" selects mothlarvae2.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "mothlarvae2";
		// "textures/a/b" becomes "lanvirel:textures/a/b.png". A bare name goes under
		// textures/entities. Namespaced ids stay as given.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// A rejected id, for example one containing a space, gives null, and the mothlarvae2 png
		// is returned.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/mothlarvae2.png");
	}

	public ResourceLocation getAnimationResource(MothMoontrackerEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(MothMoontrackerEntity animatable, long instanceId, AnimationState<MothMoontrackerEntity> animationState) {
		// Previews never reach head tracking. A static preview also restores each bone's initial
		// snapshot, which overrides the keyframes GeckoLib has just applied.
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
		// Nothing turns when there is no "head" bone or no entity model data.
		GeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData headData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (headData != null) {
				head.setRotX(headData.headPitch() * Mth.DEG_TO_RAD);
				// Yaw is given in degrees. For example, -45 becomes about -0.785 radians.
				head.setRotY(headData.netHeadYaw() * Mth.DEG_TO_RAD);
			}
		}
	}

	@Override
	public void handleAnimations(MothMoontrackerEntity entity, long instanceId, AnimationState<MothMoontrackerEntity> state, float partialTick) {
		// Because apply follows super, its changes are not replaced by keyframes. The lookup
		// yields null for a bone name the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
