/*
 * Points GeckoLib at the scorpioidbloodluster geometry, animation and texture for
 * ScorpioidBloodlusterEntity, and poses its bones each frame. The model and animation getters
 * choose the entity/ variant when it is in GeckoLib's baked cache, else the flat path. The texture
 * getter normalises the entity's texture string into a namespaced .png id, with a fixed fallback
 * when the result will not parse. handleAnimations places GeckoLib's own pass between
 * BonePoseSupport.restore and apply. setCustomAnimations either freezes bones for a static preview
 * or aims the head bone from the entity's look angles.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for ScorpioidBloodluster.
 * Uses the geo/animation files under "entity/" when baked, otherwise the flat paths.
 */
public class ScorpioidBloodlusterModel extends GeoModel<ScorpioidBloodlusterEntity> {

    /**
     * These are the preferred ids, used only once GeckoLib's baked caches hold them.
     */
    private static final ResourceLocation MODEL_ENTITY =
            ResourceLocation.parse("lanvirel:geo/entity/scorpioidbloodluster.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
            ResourceLocation.parse("lanvirel:animations/entity/scorpioidbloodluster.animation.json");

    /**
     * These are the flat fallback ids, returned for any cache miss on the entity/ id, with no
     * check of their own.
     */
    private static final ResourceLocation MODEL_FLAT =
            ResourceLocation.parse("lanvirel:geo/scorpioidbloodluster.geo.json");
    private static final ResourceLocation ANIM_FLAT =
            ResourceLocation.parse("lanvirel:animations/scorpioidbloodluster.animation.json");

    @Override
    public ResourceLocation getModelResource(ScorpioidBloodlusterEntity animatable) {
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(ScorpioidBloodlusterEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, and "default" or "default texture" in any case all resolve to
        // "scorpioidbloodluster".
        if (raw == null || raw.isBlank()
                || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "scorpioidbloodluster";
        }
        // Colon values are full ids, left alone. Bare names get the lanvirel namespace and
        // textures/entities/, and values starting with "textures/" get only the namespace.
        String id = raw.contains(":") ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The test is on raw because id always contains a colon by this point. "c" ends as
        // "lanvirel:textures/entities/c.png", and "c.png" does not gain a second suffix.
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        // tryParse returns null rather than throwing when the id breaks Minecraft's rules. "Scorp"
        // gives "lanvirel:textures/entities/Scorp.png", rejected for its capital letter, so the
        // fixed default is returned.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/scorpioidbloodluster.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ScorpioidBloodlusterEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(ScorpioidBloodlusterEntity animatable, long instanceId,
                                    AnimationState<ScorpioidBloodlusterEntity> animationState) {
        // Preview mode always returns before the head step. A static preview additionally restores
        // each registered bone that has an initial snapshot to its rest rotation, offset and
        // scale.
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

        // The head is left to its keyframes unless a bone named "head" exists and the state
        // supplies entity model data.
        GeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Look angles come in degrees and bones take radians, so a headPitch of 30 sets
                // rotX to 30 × π/180 ≈ 0.524.
                head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
                head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
            }
        }
    }

    @Override
    public void handleAnimations(ScorpioidBloodlusterEntity entity, long instanceId,
                                 AnimationState<ScorpioidBloodlusterEntity> state, float partialTick) {
        // restore must come before super.handleAnimations and apply after it. The lambda hands
        // apply the named bone, or null when the model has no bone by that name.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
