/*
 * Connects CentipedeStalkerEntity to its GeckoLib geometry, animation and texture, and turns its
 * "look" bone toward where the entity is looking. The geometry and animation come from the
 * entity-subfolder centipedestalker files when baked, and from the flat files otherwise. The
 * texture is derived from the entity's texture string with centistalker as the default. Each
 * frame, BonePoseSupport.restore runs, then GeckoLib's animation pass, which invokes
 * setCustomAnimations, then BonePoseSupport.apply. Head tracking runs only outside preview mode.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.CentipedeStalkerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class CentipedeStalkerModel extends GeoModel<CentipedeStalkerEntity> {
    private static final ResourceLocation MODEL_ENTITY =
        ResourceLocation.parse("lanvirel:geo/entity/centipedestalker.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
        ResourceLocation.parse("lanvirel:animations/entity/centipedestalker.animation.json");
    private static final ResourceLocation MODEL_FLAT =
        ResourceLocation.parse("lanvirel:geo/centipedestalker.geo.json");
    private static final ResourceLocation ANIM_FLAT =
        ResourceLocation.parse("lanvirel:animations/centipedestalker.animation.json");

    @Override
    public ResourceLocation getModelResource(CentipedeStalkerEntity animatable) {
        // This checks the baked-model map for the subfolder copy. The flat path is returned
        // without that check.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(CentipedeStalkerEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, or a default label in any letter case becomes "centistalker".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "centistalker";
        }
        // Bare names resolve under lanvirel:textures/entities/ with ".png" appended
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Checked on raw, so namespaced ids stay as given with no ".png". For example,
        // "centistalker2" becomes "lanvirel:textures/entities/centistalker2.png" and
        // "textures/s.png" becomes "lanvirel:textures/s.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id += ".png";
        }
        // tryParse fails with null on invalid characters, so "Stalker" would resolve to the
        // built-in centistalker texture.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/centistalker.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CentipedeStalkerEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(CentipedeStalkerEntity animatable, long instanceId, AnimationState<CentipedeStalkerEntity> animationState) {
        // A preview of either kind returns before head tracking, and only a static one resets
        // bones.
        if (animatable.geckoPreviewActive()) {
            // Static preview: hold every bone at its initial pose
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // Bones lacking an initial snapshot keep their animated pose.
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
        // The head-tracking bone here is named "look". A model without it skips tracking.
        GeoBone head = getAnimationProcessor().getBone("look");
        if (head != null) {
            // Entity model data may be missing from the animation state, and then the bone keeps
            // its animated rotation.
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Degrees become radians for the bone. For example, a netHeadYaw of -90 gives
                // about -1.571. The setters overwrite the animated X and Y rotation.
                head.setRotX(entityData.headPitch() * (float) (Math.PI / 180.0));
                head.setRotY(entityData.netHeadYaw() * (float) (Math.PI / 180.0));
            }
        }
    }

    @Override
    public void handleAnimations(CentipedeStalkerEntity entity, long instanceId, AnimationState<CentipedeStalkerEntity> state, float partialTick) {
        // setCustomAnimations runs inside the super call, between restore and apply, so the look
        // angles are set before apply runs. The lambda returns null for bone names the model
        // lacks.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
