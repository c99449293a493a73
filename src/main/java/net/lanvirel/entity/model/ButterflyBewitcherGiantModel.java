/*
 * Supplies GeckoLib with the geometry, animation and texture locations for
 * ButterflyBewitcherGiantEntity, and adjusts bone poses each frame. Geometry and animation use the
 * copy under an entity subfolder when GeckoLib's baked cache holds it, and a flat path otherwise.
 * The texture comes from the entity's own texture string. handleAnimations wraps GeckoLib's normal
 * frame between BonePoseSupport.restore and BonePoseSupport.apply, and setCustomAnimations, which
 * is called inside that frame, acts only while a preview is active.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ButterflyBewitcherGiantModel extends GeoModel<ButterflyBewitcherGiantEntity> {
    private static final ResourceLocation MODEL_ENTITY =
        ResourceLocation.parse("lanvirel:geo/entity/butterfly.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
        ResourceLocation.parse("lanvirel:animations/entity/butterfly.animation.json");
    private static final ResourceLocation MODEL_FLAT =
        ResourceLocation.parse("lanvirel:geo/butterfly.geo.json");
    private static final ResourceLocation ANIM_FLAT =
        ResourceLocation.parse("lanvirel:animations/butterfly.animation.json");

    @Override
    public ResourceLocation getModelResource(ButterflyBewitcherGiantEntity animatable) {
        // The baked maps are keyed by resource location, so this only tests what the last resource
        // load baked. The flat path is returned without any such check.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(ButterflyBewitcherGiantEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank input such as "  ", or either default label (compared ignoring case) falls
        // back to the built-in texture name.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "butterfly10";
        }
        // Bare names resolve under lanvirel:textures/entities/ with ".png" appended
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // This tests raw, not id, so a namespaced value such as "lanvirel:textures/x" never gets
        // ".png". For example, "butterfly3" becomes "lanvirel:textures/entities/butterfly3.png" and
        // "textures/a.png" becomes "lanvirel:textures/a.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id += ".png";
        }
        // tryParse gives null for characters a resource location forbids. For example,
        // "Butterfly3" builds "lanvirel:textures/entities/Butterfly3.png", fails on the uppercase
        // letter and falls back to butterfly10.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/butterfly10.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ButterflyBewitcherGiantEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(ButterflyBewitcherGiantEntity animatable, long instanceId, AnimationState<ButterflyBewitcherGiantEntity> animationState) {
        // Outside a preview this method leaves GeckoLib's computed pose untouched. Inside one it
        // always returns early, resetting bones first only when the preview is static.
        if (animatable.geckoPreviewActive()) {
            // Static preview: hold every bone at its initial pose
            if (animatable.geckoPreviewStatic()) {
                // Bones without an initial snapshot are skipped and keep the pose the animation
                // processor gave them.
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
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
    public void handleAnimations(ButterflyBewitcherGiantEntity entity, long instanceId, AnimationState<ButterflyBewitcherGiantEntity> state, float partialTick) {
        // restore runs before GeckoLib processes animations and calls setCustomAnimations, and
        // apply runs after both, so apply sees this frame's finished pose. The lambda maps a bone
        // name to its GeoBone, or to null when the model has no such bone.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
