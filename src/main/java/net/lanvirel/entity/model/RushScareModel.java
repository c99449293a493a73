/*
 * Gives GeckoLib the geometry, animation and texture ids for RushScareEntity. It uses the same
 * spidermothdweller geometry and animation ids as PureStalkingModel but defaults to the
 * horrormothfixed texture. Each of the model and animation getters picks the entity/ path when
 * GeckoLib has baked it, and the flat path otherwise. The texture id is derived from the entity's
 * getTexture string. handleAnimations wraps GeckoLib's pass with BonePoseSupport.restore before
 * and apply after. setCustomAnimations does work only in a static preview.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.RushScareEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for RushScare.
 * Uses the geo/animation files under "entity/" when baked, otherwise the flat paths.
 */
public class RushScareModel extends GeoModel<RushScareEntity> {

    /**
     * These ids are returned only if GeckoLib's baked caches hold them. The flat ids are the
     * unconditional fallback.
     */
    private static final ResourceLocation MODEL_ENTITY =
            ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
            ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");

    private static final ResourceLocation MODEL_FLAT =
            ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
    private static final ResourceLocation ANIM_FLAT =
            ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

    @Override
    public ResourceLocation getModelResource(RushScareEntity animatable) {
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(RushScareEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, and "default" or "default texture" regardless of case fall back to
        // "horrormothfixed".
        if (raw == null || raw.isBlank()
                || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "horrormothfixed";
        }
        // With a colon the value is a full id and stays as given. Without one, "b" becomes
        // "lanvirel:textures/entities/b".
        String id = raw.contains(":") ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // raw, not id, is checked, since id always contains a colon at this point. "b" ends as
        // "lanvirel:textures/entities/b.png".
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        // tryParse gives null for ids Minecraft rejects, such as ones with uppercase letters, and
        // then the fixed horrormothfixed.png id is used.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/horrormothfixed.png");
    }

    @Override
    public ResourceLocation getAnimationResource(RushScareEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(RushScareEntity animatable, long instanceId,
                                    AnimationState<RushScareEntity> animationState) {
        // A static preview resets each registered bone with an initial snapshot to its rest
        // rotation, offset and scale. No other pose change is made here.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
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
            return;
        }

    }

    @Override
    public void handleAnimations(RushScareEntity entity, long instanceId,
                                 AnimationState<RushScareEntity> state, float partialTick) {
        // The order is fixed: restore, then GeckoLib's keyframe pass, then apply, which receives a
        // name-to-bone lookup yielding null for unknown names.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
