/*
 * Supplies GeckoLib with geometry, animation and texture ids for PureStalkingEntity, using the
 * spidermothdweller files and a fullshadow texture by default. Geometry and animation ids prefer
 * the entity/ subfolder when GeckoLib has baked it, and otherwise use the flat path. The texture
 * id comes from the entity's getTexture string. handleAnimations brackets GeckoLib's pass with
 * BonePoseSupport.restore and apply. setCustomAnimations acts only in preview mode, where a static
 * preview snaps bones back to their rest pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.PureStalkingEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for PureStalking.
 * Uses the geo/animation files under "entity/" when baked, otherwise the flat paths.
 */
public class PureStalkingModel extends GeoModel<PureStalkingEntity> {

    /**
     * These ids are used only when already present in GeckoLib's baked caches. Otherwise the flat
     * ids below are returned without any check that they exist.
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
    public ResourceLocation getModelResource(PureStalkingEntity animatable) {
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(PureStalkingEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, and "default" or "default texture" in any letter case select fullshadow.
        if (raw == null || raw.isBlank()
                || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "fullshadow";
        }
        // Ids with a colon pass through untouched. "a" becomes "lanvirel:textures/entities/a", and
        // "textures/x/a" becomes "lanvirel:textures/x/a".
        String id = raw.contains(":") ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // raw is tested because id always holds a colon by now. "a" gains ".png", while "a.png"
        // keeps a single suffix.
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        // An id with characters Minecraft rejects, such as uppercase letters or spaces, makes
        // tryParse return null, and fullshadow.png is used instead.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/fullshadow.png");
    }

    @Override
    public ResourceLocation getAnimationResource(PureStalkingEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(PureStalkingEntity animatable, long instanceId,
                                    AnimationState<PureStalkingEntity> animationState) {
        // For a static preview, every registered bone with an initial snapshot is reset to that
        // rest rotation, offset and scale. Outside preview mode this method changes nothing.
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
    public void handleAnimations(PureStalkingEntity entity, long instanceId,
                                 AnimationState<PureStalkingEntity> state, float partialTick) {
        // restore comes before GeckoLib's keyframe pass and apply comes after it. apply looks
        // bones up by name and gets null for names the model lacks.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
