/*
 * Resolves the model, animation and texture resources GeckoLib renders ButterflyBewitcherEntity
 * with, and wraps each animation frame with BonePoseSupport. Model and animation lookups prefer
 * the entity-subfolder files when they are baked and otherwise use the flat paths, which are the
 * same ones the giant variant uses. The texture is built from the entity's texture string with a
 * fixed fallback. Custom animation work happens only in preview mode, where a static preview pins
 * bones to their initial pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ButterflyBewitcherModel extends GeoModel<ButterflyBewitcherEntity> {
    private static final ResourceLocation MODEL_ENTITY =
        ResourceLocation.parse("lanvirel:geo/entity/butterfly.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
        ResourceLocation.parse("lanvirel:animations/entity/butterfly.animation.json");
    private static final ResourceLocation MODEL_FLAT =
        ResourceLocation.parse("lanvirel:geo/butterfly.geo.json");
    private static final ResourceLocation ANIM_FLAT =
        ResourceLocation.parse("lanvirel:animations/butterfly.animation.json");

    @Override
    public ResourceLocation getModelResource(ButterflyBewitcherEntity animatable) {
        // This is a presence test in GeckoLib's baked-model map. When it fails, MODEL_FLAT is
        // returned even if that path was never baked.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(ButterflyBewitcherEntity animatable) {
        String raw = animatable.getTexture();
        // Any of these inputs, including mixed-case "DEFAULT", becomes "butterfly10" before path
        // building.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "butterfly10";
        }
        // Bare names resolve under lanvirel:textures/entities/ with ".png" appended
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // raw is tested, not id, so namespaced values pass through with no ".png". For example,
        // "butterfly3" becomes "lanvirel:textures/entities/butterfly3.png", while "textures/a.png"
        // only gains the "lanvirel:" prefix.
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id += ".png";
        }
        // A value that can't form a valid location, such as one with uppercase letters or spaces,
        // makes tryParse return null, and the hard-coded butterfly10 texture is used instead.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/butterfly10.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ButterflyBewitcherEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(ButterflyBewitcherEntity animatable, long instanceId, AnimationState<ButterflyBewitcherEntity> animationState) {
        // Non-preview frames fall through with no changes. A non-static preview also returns
        // without touching bones.
        if (animatable.geckoPreviewActive()) {
            // Static preview: hold every bone at its initial pose
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // A missing snapshot leaves that bone as the processor posed it, so the static
                    // reset may be partial.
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
    public void handleAnimations(ButterflyBewitcherEntity entity, long instanceId, AnimationState<ButterflyBewitcherEntity> state, float partialTick) {
        // This order puts restore ahead of the animation pass, and with it ahead of
        // setCustomAnimations, and apply after both. Unknown bone names reach apply as null
        // through the orElse(null) lookup.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
