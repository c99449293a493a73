/*
 * Resolves the matriarch larvae's geometry, animation and texture for GeckoLib and resets its pose
 * in static previews. The asset ids use the spider_wolf files, preferring the entity/ subfolder
 * copy when GeckoLib has baked it and otherwise the flat copy. The texture defaults to
 * wolfspider2. handleAnimations calls BonePoseSupport.restore, then GeckoLib's keyframe pass
 * ending in setCustomAnimations, then BonePoseSupport.apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderMatriarchLarvaeModel extends GeoModel<SpiderMatriarchLarvaeEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spider_wolf.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spider_wolf.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spider_wolf.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spider_wolf.animation.json");

    /**
     * If the subfolder model is not baked, the flat id is returned without being checked.
     */
    @Override
    public ResourceLocation getModelResource(SpiderMatriarchLarvaeEntity animatable) {
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(SpiderMatriarchLarvaeEntity animatable) {
        String raw = animatable.getTexture();
        // Whitespace-only values and either default spelling, in any letter case, resolve to
        // wolfspider2.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
            raw = "wolfspider2";

        // Bare names resolve under lanvirel:textures/entities/ with a .png suffix; namespaced ids are used as given
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Only un-namespaced ids get .png added. For example, "brood" becomes
        // lanvirel:textures/entities/brood.png, while "lanvirel:brood" is used unchanged.
        if (!raw.contains(":") && !id.endsWith(".png"))
            id = id + ".png";

        // tryParse returns null rather than throwing for ids that ResourceLocation rejects, such
        // as "Brood Mother" with its space and capitals, and wolfspider2.png is used instead.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/wolfspider2.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SpiderMatriarchLarvaeEntity animatable) {
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(SpiderMatriarchLarvaeEntity animatable, long instanceId, AnimationState<SpiderMatriarchLarvaeEntity> animationState) {
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                // Static preview: reset every bone to its initial pose
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // A bone without an initial snapshot stays in its animated pose.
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
     * apply is called after super so it sees the finished pose; the lambda maps an unknown bone
     * name to null.
     */
    @Override
    public void handleAnimations(SpiderMatriarchLarvaeEntity entity, long instanceId, AnimationState<SpiderMatriarchLarvaeEntity> state, float partialTick) {
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
