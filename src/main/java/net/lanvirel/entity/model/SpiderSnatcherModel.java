/*
 * Supplies GeckoLib with the model, animation and texture locations for a SpiderSnatcherEntity and
 * poses its bones each frame. Files are chosen by checking GeckoLib's baked cache, with flat paths
 * as the fallback, and the texture comes from a string the entity reports. setCustomAnimations has
 * two modes: during a preview it may freeze bones at their initial pose, and otherwise it turns
 * the face bone toward where the entity looks. handleAnimations places GeckoLib's processing
 * between BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderSnatcherEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderSnatcherModel extends GeoModel<SpiderSnatcherEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderwidow.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderwidow.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderwidow.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderwidow.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderSnatcherEntity animatable) {
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderSnatcherEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" or "default texture", in any letter case, all select spiderwidow.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "spiderwidow";
		// Namespaced ids are used as-is; bare names resolve under lanvirel:textures/entities/
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Namespaced ids get no extension added. For example, "red" becomes
		// lanvirel:textures/entities/red.png.
		if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
		// An id with characters that resource locations reject, such as a space, makes tryParse
		// return null, and it then gets the stock texture.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spiderwidow.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderSnatcherEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderSnatcherEntity animatable, long instanceId, AnimationState<SpiderSnatcherEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			// Static preview: reset every bone to its initial pose
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot s = bone.getInitialSnapshot();
					if (s != null) {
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
			}
			// Returning here keeps head tracking from overriding a preview pose, whether the
			// preview is static or not.
			return;
		}
		// If the model has no bone named "face", or the state carries no entity model data, the
		// head keeps its animated rotation.
		GeoBone head = getAnimationProcessor().getBone("face");
		if (head != null) {
			EntityModelData extra = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (extra != null) {
				// Entity model data is in degrees and bone rotation is in radians, so a head pitch
				// of 30 becomes 30 × π/180 ≈ 0.524.
				head.setRotX(extra.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(extra.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(SpiderSnatcherEntity entity, long instanceId, AnimationState<SpiderSnatcherEntity> state, float partialTick) {
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		// apply runs after super, so any bone it changes, the face included, is changed after the
		// head tracking above.
		BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
