/*
 * Provides GeckoLib resources and per-frame bone handling for SpiderChaserHallucination2Entity,
 * which uses the spiderfunnel geometry and animation. For each of those two, the "entity"
 * subfolder copy is used when the cache has baked it, and the top-level file otherwise. Its
 * texture string defaults to spiderwanderlow when null, blank or "default", and also when it
 * cannot be parsed. Each frame, BonePoseSupport is restored, the base animation pass (including
 * setCustomAnimations) runs, and then BonePoseSupport is applied to bones fetched by name.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderChaserHallucination2Entity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderChaserHallucination2Model extends GeoModel<SpiderChaserHallucination2Entity> {

	/**
	 * Spiderfunnel resources in the entity subfolder, taken only when GeckoLibCache has them
	 * baked.
	 */
	private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderfunnel.geo.json");
	private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderfunnel.animation.json");

	private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderfunnel.geo.json");
	private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderfunnel.animation.json");

	@Override
	public ResourceLocation getModelResource(SpiderChaserHallucination2Entity animatable) {
		// Evaluated on every call, so the chosen location follows the current cache contents.
		return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(SpiderChaserHallucination2Entity animatable) {
		String t = animatable.getTexture();
		// Both default spellings match in any letter case.
		if (t == null || t.isBlank() || t.equalsIgnoreCase("default") || t.equalsIgnoreCase("default texture"))
			t = "spiderwanderlow";

		String path;
		// An already namespaced value bypasses both the prefixing and the ".png" suffix.
		if (t.contains(":")) {
			path = t;
		} else {
			// "x" becomes "lanvirel:textures/entities/x.png"; "textures/x" becomes
			// "lanvirel:textures/x.png".
			String sub = t.startsWith("textures/") ? t : ("textures/entities/" + t);
			path = "lanvirel:" + sub;
		}

		if (!t.contains(":") && !path.endsWith(".png"))
			path += ".png";

		// Invalid resource characters, such as uppercase letters, make tryParse return null, which
		// leads to the spiderwanderlow texture.
		ResourceLocation rl = ResourceLocation.tryParse(path);
		return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/spiderwanderlow.png");
	}

	@Override
	public ResourceLocation getAnimationResource(SpiderChaserHallucination2Entity animatable) {
		return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(SpiderChaserHallucination2Entity animatable, long instanceId, AnimationState<SpiderChaserHallucination2Entity> animationState) {
		// In preview mode the method stops here; a preview that is not static keeps the animated
		// pose as it is.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot s = bone.getInitialSnapshot();
					// Bones that have no initial snapshot are skipped and keep their current pose.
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
	}

	@Override
	public void handleAnimations(SpiderChaserHallucination2Entity entity, long instanceId, AnimationState<SpiderChaserHallucination2Entity> state, float partialTick) {
		// restore precedes the base pass and apply follows it, so the support's pose is not
		// overwritten by the animation pass of the same frame.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state, partialTick);
		BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
	}
}
