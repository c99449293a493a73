/*
 * Gives GeckoLib the resources for CentipedeEvictorLarvaeEntity and makes its "fronthead" bone
 * follow the entity's look direction. Geometry and animation paths are the same centipedeevictor
 * files CentipedeEvictorModel uses, chosen from the entity subfolder when baked and from the flat
 * path otherwise. Only the default texture name differs. Each frame, BonePoseSupport.restore runs
 * first, then GeckoLib's animation pass, which ends in setCustomAnimations, then
 * BonePoseSupport.apply. setCustomAnimations either pins bones during a static preview or, outside
 * any preview, turns the head.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class CentipedeEvictorLarvaeModel extends GeoModel<CentipedeEvictorLarvaeEntity> {
    private static final ResourceLocation MODEL_ENTITY =
        ResourceLocation.parse("lanvirel:geo/entity/centipedeevictor.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
        ResourceLocation.parse("lanvirel:animations/entity/centipedeevictor.animation.json");
    private static final ResourceLocation MODEL_FLAT =
        ResourceLocation.parse("lanvirel:geo/centipedeevictor.geo.json");
    private static final ResourceLocation ANIM_FLAT =
        ResourceLocation.parse("lanvirel:animations/centipedeevictor.animation.json");

    @Override
    public ResourceLocation getModelResource(CentipedeEvictorLarvaeEntity animatable) {
        // A baked entry for the subfolder copy wins. Otherwise the flat path is used without
        // checking it.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(CentipedeEvictorLarvaeEntity animatable) {
        String raw = animatable.getTexture();
        // Null, whitespace-only, "default" or "default texture" in any case all become
        // "centipedeevictor".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "centipedeevictor";
        }
        // Bare names resolve under lanvirel:textures/entities/ with ".png" appended
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Tested on raw, so namespaced ids get no ".png". For example, "centipedeevictor2" becomes
        // "lanvirel:textures/entities/centipedeevictor2.png" and "textures/c.png" becomes
        // "lanvirel:textures/c.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id += ".png";
        }
        // tryParse returns null for invalid characters, so a value such as "Centipede" falls back
        // to the built-in centipedeevictor texture rather than failing.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/centipedeevictor.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CentipedeEvictorLarvaeEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(CentipedeEvictorLarvaeEntity animatable, long instanceId, AnimationState<CentipedeEvictorLarvaeEntity> animationState) {
        // During a preview the head tracking below is skipped entirely, even when the preview is
        // not static.
        if (animatable.geckoPreviewActive()) {
            // Static preview: hold every bone at its initial pose
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // Bones with no initial snapshot are skipped and keep the animated pose.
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
        // A model without a "fronthead" bone gets no head tracking and no error.
        GeoBone head = getAnimationProcessor().getBone("fronthead");
        if (head != null) {
            // Entity model data can be absent from the animation state, and then the head keeps
            // its animated rotation.
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Pitch and yaw arrive in degrees and bones take radians. For example, a
                // netHeadYaw of 45 gives 45 × π/180 ≈ 0.785. These setters replace the animated X
                // and Y rotation instead of adding to it.
                head.setRotX(entityData.headPitch() * (float) (Math.PI / 180.0));
                head.setRotY(entityData.netHeadYaw() * (float) (Math.PI / 180.0));
            }
        }
    }

    @Override
    public void handleAnimations(CentipedeEvictorLarvaeEntity entity, long instanceId, AnimationState<CentipedeEvictorLarvaeEntity> state, float partialTick) {
        // Because setCustomAnimations runs inside super.handleAnimations, the head rotation is
        // already set when apply runs. The lookup yields null for names the model lacks.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
