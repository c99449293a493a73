/*
 * Gives GeckoLib the model, animation and texture for the tiny larvae, using the same asset ids
 * and default texture name as the regular larvae model. Geometry and animation prefer the entity/
 * subfolder when GeckoLib has baked it and otherwise use the flat path. handleAnimations calls
 * BonePoseSupport.restore, runs GeckoLib's keyframe pass ending in setCustomAnimations, then calls
 * BonePoseSupport.apply. Only a static preview changes bones here, by resetting them to their
 * initial pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderLarvaeTinyModel extends GeoModel<SpiderLarvaeTinyEntity> {
    /**
     * These ids match SpiderLarvaeModel's, so both entities render the same geometry and
     * animations; any size difference has to come from elsewhere.
     */
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderlarvae.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderlarvae.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderlarvae.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderlarvae.animation.json");

    /**
     * If the subfolder model is not baked, MODEL_FLAT is returned unchecked.
     */
    @Override
    public ResourceLocation getModelResource(SpiderLarvaeTinyEntity animatable) {
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(SpiderLarvaeTinyEntity animatable) {
        String raw = animatable.getTexture();
        // A whitespace-only or any-case "default" value falls back to spiderlarvae.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
            raw = "spiderlarvae";

        // Bare names resolve under lanvirel:textures/entities/ with a .png suffix; namespaced ids are used as given
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Only un-namespaced ids get .png added. For example, "small" becomes
        // lanvirel:textures/entities/small.png, and "textures/a.png" becomes lanvirel:textures/a.png
        // with no second suffix.
        if (!raw.contains(":") && !id.endsWith(".png"))
            id = id + ".png";

        // tryParse gives null instead of an exception for ids that ResourceLocation rejects, such
        // as "Small" with an uppercase letter; the default larvae texture then applies.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spiderlarvae.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SpiderLarvaeTinyEntity animatable) {
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(SpiderLarvaeTinyEntity animatable, long instanceId, AnimationState<SpiderLarvaeTinyEntity> animationState) {
        // Any preview returns early; a preview that is not static keeps the keyframe pose.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                // Static preview: reset every bone to its initial pose
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // Bones without an initial snapshot stay animated.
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
    }

    /**
     * restore precedes the keyframe pass and apply follows it, so apply sees the final pose; a
     * missing bone name maps to null.
     */
    @Override
    public void handleAnimations(SpiderLarvaeTinyEntity entity, long instanceId, AnimationState<SpiderLarvaeTinyEntity> state, float partialTick) {
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
