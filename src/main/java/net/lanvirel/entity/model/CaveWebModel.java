/*
 * Maps CaveWebEntity to its GeckoLib geometry, animation and texture and handles per-frame bone
 * posing. The geometry and animation come from the entity-subfolder files if GeckoLib has baked
 * them, and otherwise from the flat files. The texture comes from the entity's texture string,
 * defaulting to caveweb. Each frame, BonePoseSupport.restore runs, then GeckoLib's own animation
 * pass, which calls setCustomAnimations, then BonePoseSupport.apply. The custom step acts only
 * during a static preview.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.CaveWebEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class CaveWebModel extends GeoModel<CaveWebEntity> {
    private static final ResourceLocation MODEL_ENTITY =
        ResourceLocation.parse("lanvirel:geo/entity/caveweb.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
        ResourceLocation.parse("lanvirel:animations/entity/caveweb.animation.json");
    private static final ResourceLocation MODEL_FLAT =
        ResourceLocation.parse("lanvirel:geo/caveweb.geo.json");
    private static final ResourceLocation ANIM_FLAT =
        ResourceLocation.parse("lanvirel:animations/caveweb.animation.json");

    @Override
    public ResourceLocation getModelResource(CaveWebEntity animatable) {
        // Whether the subfolder copy is baked decides the path. The flat path is the unconditional
        // fallback.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(CaveWebEntity animatable) {
        String raw = animatable.getTexture();
        // The default-name checks ignore case, and isBlank also catches whitespace-only strings,
        // so all of these become "caveweb".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "caveweb";
        }
        // Bare names resolve under lanvirel:textures/entities/ with ".png" appended
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The check is on raw, so an id with a namespace is used unchanged. For example,
        // "caveweb2" becomes "lanvirel:textures/entities/caveweb2.png" and "textures/w.png" becomes
        // "lanvirel:textures/w.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id += ".png";
        }
        // Invalid characters, such as an uppercase letter, make tryParse return null, so "CaveWeb"
        // falls back to lanvirel:textures/entities/caveweb.png.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/caveweb.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CaveWebEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(CaveWebEntity animatable, long instanceId, AnimationState<CaveWebEntity> animationState) {
        // Outside a preview nothing is changed. A running, non-static preview returns right away
        // with the processor's pose.
        if (animatable.geckoPreviewActive()) {
            // Static preview: hold every bone at its initial pose
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // Bones lacking an initial snapshot are left as animated.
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
    public void handleAnimations(CaveWebEntity entity, long instanceId, AnimationState<CaveWebEntity> state, float partialTick) {
        // restore precedes the animation pass and setCustomAnimations inside it, and apply follows
        // them. The lambda turns a bone name into its GeoBone or null.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
