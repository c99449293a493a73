/*
 * Gives GeckoLib the geometry, animation and texture for the flash-animation entity. Each resource
 * is taken from the entity/ folder when baked, or from the flat path otherwise. The texture
 * defaults to "tormentor2" unless the entity supplies another name or namespaced id.
 * setCustomAnimations only resets bones while a static preview is shown. handleAnimations places
 * BonePoseSupport.restore before GeckoLib's own processing and apply after it.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorFlashAnimEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorFlashAnimModel extends GeoModel<TormentorFlashAnimEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/tormentor_flash_anim.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/tormentor_flash_anim.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/tormentor_flash_anim.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/tormentor_flash_anim.animation.json");

    @Override
    public ResourceLocation getModelResource(TormentorFlashAnimEntity animatable) {
        // Prefer the entity/ subfolder when it was baked, otherwise fall back to the flat path.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TormentorFlashAnimEntity animatable) {
        String raw = animatable.getTexture();
        // "default" and "default texture" are matched ignoring case, and null or blank strings
        // fall back the same way to "tormentor2".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "tormentor2";
        // Bare names resolve under textures/entities/ with a .png suffix; namespaced ids are used as given.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // .png is appended once, and only to non-namespaced ids: "tormentor2" becomes
        // "lanvirel:textures/entities/tormentor2.png", while "othermod:fx/f" stays as written.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // tryParse gives null rather than an exception for an invalid id, such as one with capital
        // letters, and the fixed "tormentor2" texture is then returned.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentor2.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TormentorFlashAnimEntity animatable) {
        // The flat animation path is chosen whenever the entity/ one is missing from the baked
        // animations.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TormentorFlashAnimEntity animatable, long instanceId, AnimationState<TormentorFlashAnimEntity> animationState) {
        // Without an active preview the method does nothing. With a non-static preview it also
        // leaves the animated pose in place.
        if (animatable.geckoPreviewActive()) {
            // A static preview resets every bone to its initial pose.
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot p = bone.getInitialSnapshot();
                    // A null initial snapshot leaves that bone untouched.
                    if (p != null) {
                        bone.setRotX(p.getRotX()); bone.setRotY(p.getRotY()); bone.setRotZ(p.getRotZ());
                        bone.setPosX(p.getOffsetX()); bone.setPosY(p.getOffsetY()); bone.setPosZ(p.getOffsetZ());
                        bone.setScaleX(p.getScaleX()); bone.setScaleY(p.getScaleY()); bone.setScaleZ(p.getScaleZ());
                    }
                }
            }
            return;
        }
    }

    @Override
    public void handleAnimations(TormentorFlashAnimEntity entity, long instanceId, AnimationState<TormentorFlashAnimEntity> state, float partialTick) {
        // apply follows the superclass call, so it operates on the pose this frame's animation
        // produced. Missing bone names map to null through the lambda.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
