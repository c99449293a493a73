/*
 * Gives GeckoLib the geometry, animation and texture for TormentorVoidlasherSummonEntity, and
 * brackets its animation pass with BonePoseSupport calls. It draws on the draconicvoidlasher
 * geometry and animation files, preferring the "entity" subfolder path when baked and using the
 * flat path otherwise. The texture, however, defaults to "tormentlasher" when the entity supplies
 * none. handleAnimations calls BonePoseSupport.restore(), then the base GeckoLib step (which ends
 * in setCustomAnimations), and then BonePoseSupport.apply() with a name-to-bone lookup.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorVoidlasherSummonModel extends GeoModel<TormentorVoidlasherSummonEntity> {
    /**
     * These are the same draconicvoidlasher paths that VoidlasherShadowCloneModel uses; only the
     * stock texture differs.
     */
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/draconicvoidlasher.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/draconicvoidlasher.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/draconicvoidlasher.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/draconicvoidlasher.animation.json");

    @Override
    public ResourceLocation getModelResource(TormentorVoidlasherSummonEntity animatable) {
        // The baked map is queried per call. A missing MODEL_ENTITY sends every call to
        // MODEL_FLAT, whether or not that one is baked.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)
                ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TormentorVoidlasherSummonEntity animatable) {
        String raw = animatable.getTexture();
        // null, blank, "default" and "default texture" in any case all select "tormentlasher".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "tormentlasher";
        }
        // "foo" becomes "lanvirel:textures/entities/foo.png" and "textures/mobs/foo" becomes
        // "lanvirel:textures/mobs/foo.png". "other:bar" is used unchanged.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Example: "tormentlasher" becomes "lanvirel:textures/entities/tormentlasher.png". A value
        // with a namespace, like "other:skin", is passed through with no extension added.
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
        }
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        // tryParse returns null for ids a resource location rejects, for example ones with
        // upper-case letters. This fixed location then replaces them.
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentlasher.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TormentorVoidlasherSummonEntity animatable) {
        // Follows the geometry choice: the subfolder animation if baked, the flat one otherwise.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)
                ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TormentorVoidlasherSummonEntity animatable, long instanceId, AnimationState<TormentorVoidlasherSummonEntity> animationState) {
        // When preview is off, the animated pose stands untouched.
        if (!animatable.geckoPreviewActive()) {
            return;
        }
        if (animatable.geckoPreviewStatic()) {
            // A static preview returns each registered bone to its initial snapshot for rotation,
            // offset and scale. This discards what the animation set this frame, and skips bones
            // whose snapshot is null.
            for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                BoneSnapshot p = bone.getInitialSnapshot();
                if (p != null) {
                    bone.setRotX(p.getRotX());
                    bone.setRotY(p.getRotY());
                    bone.setRotZ(p.getRotZ());
                    bone.setPosX(p.getOffsetX());
                    bone.setPosY(p.getOffsetY());
                    bone.setPosZ(p.getOffsetZ());
                    bone.setScaleX(p.getScaleX());
                    bone.setScaleY(p.getScaleY());
                    bone.setScaleZ(p.getScaleZ());
                }
            }
        }
    }

    @Override
    public void handleAnimations(TormentorVoidlasherSummonEntity entity, long instanceId,
            AnimationState<TormentorVoidlasherSummonEntity> state, float partialTick) {
        // restore() comes before the base pass and apply() after it. The lambda resolves a bone
        // name through getBone and yields null for names the model lacks.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
