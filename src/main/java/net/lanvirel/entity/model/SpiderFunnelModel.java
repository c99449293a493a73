/*
 * Supplies GeckoLib with the model, texture and animation ids for SpiderFunnelEntity and adjusts
 * bone poses around each frame. Geometry and animation come from the "entity/" folder when that
 * copy is baked, and from the flat folder otherwise. The texture string is turned into a lanvirel
 * PNG id, with spiderfunnel as both the default and the parse-failure fallback. handleAnimations
 * brackets GeckoLib's processing with BonePoseSupport.restore and apply. A static preview can
 * reset bones to their initial snapshot.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderFunnelEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderFunnelModel extends GeoModel<SpiderFunnelEntity> {
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderfunnel.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderfunnel.animation.json");
	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderfunnel.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderfunnel.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderFunnelEntity animatable) {
		// The flat id is the answer whenever the entity-folder id is missing from the cache, even
		// if the flat one is unbaked too.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderFunnelEntity animatable) {
		String raw = animatable.getTexture();
		// Whitespace-only strings and "Default" or "DEFAULT TEXTURE" in any case all count as
		// unset and select spiderfunnel.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "spiderfunnel";
		}
		// "web" becomes "lanvirel:textures/entities/web.png" and "textures/x" becomes
		// "lanvirel:textures/x.png". Ids containing ":" are taken verbatim with no ".png" added.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A raw value that already ends in ".png", such as "web.png", gets no second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// The fallback applies only when tryParse rejects the id, for example because of uppercase
		// letters, not when the file is absent.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spiderfunnel.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderFunnelEntity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderFunnelEntity animatable, long instanceId, AnimationState<SpiderFunnelEntity> animationState) {
		// The preview must be both active and static, or the animated pose is kept.
		if (!animatable.geckoPreviewActive())
			return;
		if (!animatable.geckoPreviewStatic())
			return;
		for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
			BoneSnapshot snapshot = bone.getInitialSnapshot();
			// Bones with a snapshot get rotation, position (from the snapshot offsets) and scale
			// restored; the rest are left alone.
			if (snapshot != null) {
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
	}

	@Override
	public void handleAnimations(SpiderFunnelEntity entity, long instanceId, AnimationState<SpiderFunnelEntity> state, float partialTick) {
		// The order matters: restore runs before GeckoLib builds the frame and apply runs after
		// it, with a lookup that yields null for unknown bone names.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
