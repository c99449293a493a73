/*
 * Supplies GeckoLib with the geometry, animation and texture for the termite worker, using the
 * same termite files as the soldier model. The entity/ geometry and animation are used when baked,
 * and the flat paths otherwise. The texture comes from the entity's string, falling back to
 * "termiteworker". Each frame, GeckoLib's processing sits between BonePoseSupport.restore and
 * apply. setCustomAnimations freezes a static preview at the initial pose or aims the head.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TermiteTunnelerWorkerModel extends GeoModel<TermiteTunnelerWorkerEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/termite.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/termite.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/termite.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/termite.animation.json");

    @Override
    public ResourceLocation getModelResource(TermiteTunnelerWorkerEntity animatable) {
        // Prefer the entity/ subfolder when it was baked, otherwise fall back to the flat path.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TermiteTunnelerWorkerEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, "default" and "default texture" are all treated alike and compared
        // case-insensitively, so "DEFAULT" gives the worker texture too.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "termiteworker";
        // Bare names resolve under textures/entities/ with a .png suffix; namespaced ids are used as given.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Only ids without a namespace get .png, and only when it is missing. "blue" becomes
        // "lanvirel:textures/entities/blue.png" and "textures/y" becomes "lanvirel:textures/y.png".
        // "othermod:skins/y" is left untouched.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // A string that breaks resource-location rules, such as "Blue" with its capital letter,
        // makes tryParse return null, and the fixed worker texture is used instead.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/termiteworker.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TermiteTunnelerWorkerEntity animatable) {
        // Falls back to the flat animation path whenever the entity/ one is absent from the baked
        // cache.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TermiteTunnelerWorkerEntity animatable, long instanceId, AnimationState<TermiteTunnelerWorkerEntity> animationState) {
        // Any active preview exits here, skipping the head turn. Only a static preview is reset; a
        // moving one keeps the processor's pose.
        if (animatable.geckoPreviewActive()) {
            // A static preview resets every bone to its initial pose.
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot p = bone.getInitialSnapshot();
                    // Bones that have no initial snapshot keep their present pose.
                    if (p != null) {
                        bone.setRotX(p.getRotX()); bone.setRotY(p.getRotY()); bone.setRotZ(p.getRotZ());
                        bone.setPosX(p.getOffsetX()); bone.setPosY(p.getOffsetY()); bone.setPosZ(p.getOffsetZ());
                        bone.setScaleX(p.getScaleX()); bone.setScaleY(p.getScaleY()); bone.setScaleZ(p.getScaleZ());
                    }
                }
            }
            return;
        }
        // The head's X and Y rotations are replaced outright after the animation runs, and Z is
        // untouched. Nothing happens if the model has no "head" bone or no entity data is
        // attached.
        GeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Converts degrees to radians: a yaw of 90 times 0.017453292 is about 1.571.
                head.setRotX(entityData.headPitch() * 0.017453292F);
                head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
        }
    }

    @Override
    public void handleAnimations(TermiteTunnelerWorkerEntity entity, long instanceId, AnimationState<TermiteTunnelerWorkerEntity> state, float partialTick) {
        // restore is called before GeckoLib computes this frame and apply after it, so apply works
        // on the finished pose. Names the model lacks resolve to null through the lambda.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
