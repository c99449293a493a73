/*
 * Chooses the rhinobeetle geometry and animation, and a texture defaulting to scarab2, for
 * ScarabSummonEntity. Geometry and animation ids come from the entity/ subfolder if GeckoLib's
 * baked caches contain them, otherwise from the flat path. The texture id is assembled from the
 * entity's getTexture string, with scarab2.png as the fallback when parsing fails.
 * handleAnimations calls BonePoseSupport.restore, GeckoLib's pass and BonePoseSupport.apply in
 * sequence. setCustomAnimations acts only when a static preview is requested.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScarabSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for ScarabSummon.
 * Uses the geo/animation files under "entity/" when baked, otherwise the flat paths.
 */
public class ScarabSummonModel extends GeoModel<ScarabSummonEntity> {

    /**
     * These preferred ids are picked only when GeckoLib's baked model or animation map already
     * contains them.
     */
    private static final ResourceLocation MODEL_ENTITY =
            ResourceLocation.parse("lanvirel:geo/entity/rhinobeetle.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
            ResourceLocation.parse("lanvirel:animations/entity/rhinobeetle.animation.json");

    /**
     * These fallback ids are returned whenever the entity/ id is not in the cache, and nothing
     * confirms that they exist.
     */
    private static final ResourceLocation MODEL_FLAT =
            ResourceLocation.parse("lanvirel:geo/rhinobeetle.geo.json");
    private static final ResourceLocation ANIM_FLAT =
            ResourceLocation.parse("lanvirel:animations/rhinobeetle.animation.json");

    @Override
    public ResourceLocation getModelResource(ScarabSummonEntity animatable) {
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(ScarabSummonEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, and "default" or "default texture" in any letter case are replaced by
        // "scarab2".
        if (raw == null || raw.isBlank()
                || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "scarab2";
        }
        // A value containing a colon is taken as a full id. Otherwise "s" becomes
        // "lanvirel:textures/entities/s", and "textures/y/s" becomes "lanvirel:textures/y/s".
        String id = raw.contains(":") ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The colon test uses raw because the prefixed id always has one. "s" becomes
        // "lanvirel:textures/entities/s.png", and "s.png" is not suffixed twice.
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        // An id containing characters Minecraft does not allow, such as capitals, makes tryParse
        // return null, and scarab2.png is used.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/scarab2.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ScarabSummonEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(ScarabSummonEntity animatable, long instanceId,
                                    AnimationState<ScarabSummonEntity> animationState) {
        // In a static preview, every registered bone with an initial snapshot is returned to that
        // rest rotation, offset and scale. Outside preview, nothing is changed.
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
    public void handleAnimations(ScarabSummonEntity entity, long instanceId,
                                 AnimationState<ScarabSummonEntity> state, float partialTick) {
        // restore runs ahead of GeckoLib's pass and apply after it. apply resolves bones by name,
        // receiving null for names this model does not have.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
