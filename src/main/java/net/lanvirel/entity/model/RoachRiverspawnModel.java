/*
 * Resolves the waterroach geometry, animation and texture for RoachRiverspawnEntity and poses its
 * bones during rendering. The model and animation getters each check GeckoLib's baked cache for
 * the entity/ variant before falling back to the flat file. The texture getter turns the entity's
 * texture string into a namespaced .png id and drops back to waterroach.png when parsing fails.
 * handleAnimations runs BonePoseSupport.restore, GeckoLib's own pass and then
 * BonePoseSupport.apply, in that order. setCustomAnimations handles the preview freeze and
 * otherwise aims the head.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.RoachRiverspawnEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for RoachRiverspawn.
 * Uses the geo/animation files under "entity/" when baked, otherwise the flat paths.
 */
public class RoachRiverspawnModel extends GeoModel<RoachRiverspawnEntity> {

    /**
     * These ids are preferred, but only once they appear in GeckoLib's baked model or animation
     * map.
     */
    private static final ResourceLocation MODEL_ENTITY =
            ResourceLocation.parse("lanvirel:geo/entity/waterroach.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
            ResourceLocation.parse("lanvirel:animations/entity/waterroach.animation.json");

    /**
     * These flat ids are returned whenever the entity/ ids are absent, whether or not they were
     * baked themselves.
     */
    private static final ResourceLocation MODEL_FLAT =
            ResourceLocation.parse("lanvirel:geo/waterroach.geo.json");
    private static final ResourceLocation ANIM_FLAT =
            ResourceLocation.parse("lanvirel:animations/waterroach.animation.json");

    @Override
    public ResourceLocation getModelResource(RoachRiverspawnEntity animatable) {
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(RoachRiverspawnEntity animatable) {
        String raw = animatable.getTexture();
        // A missing or blank value, or "default" or "default texture" ignoring case, becomes
        // "waterroach".
        if (raw == null || raw.isBlank()
                || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "waterroach";
        }
        // A colon means a complete id, kept as is. Otherwise lanvirel: is prefixed, and
        // textures/entities/ too unless the value starts with "textures/".
        String id = raw.contains(":") ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Only ids built here get ".png": "waterroach" becomes
        // "lanvirel:textures/entities/waterroach.png". raw is checked because id always contains a
        // colon by now.
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        // If the built id breaks Minecraft's id rules, for example "Water Roach" with its capitals
        // and space, tryParse yields null and the fixed waterroach.png id is returned.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/waterroach.png");
    }

    @Override
    public ResourceLocation getAnimationResource(RoachRiverspawnEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(RoachRiverspawnEntity animatable, long instanceId,
                                    AnimationState<RoachRiverspawnEntity> animationState) {
        // Preview mode skips the head step entirely. When the preview is static, each registered
        // bone with a non-null initial snapshot gets its rest rotation, offset and scale back.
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

        // The head is rotated only if the model has a bone named "head" and the animation state
        // carries entity model data. Otherwise the keyframe pose stays.
        GeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Degrees are converted to radians, so a netHeadYaw of -45 sets rotY to about
                // -0.785.
                head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
                head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
            }
        }
    }

    @Override
    public void handleAnimations(RoachRiverspawnEntity entity, long instanceId,
                                 AnimationState<RoachRiverspawnEntity> state, float partialTick) {
        // restore must precede super.handleAnimations and apply must follow it. The lambda maps a
        // bone name to the bone, or to null when getBone finds none.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
