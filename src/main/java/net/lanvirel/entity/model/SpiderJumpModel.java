/*
 * Tells GeckoLib which geometry, animation and texture to use for the jumping spider and adjusts
 * its bones each frame. Geometry and animation ids prefer an entity/ subfolder and fall back to a
 * flat path, while the texture comes from a string on the entity. handleAnimations wraps
 * GeckoLib's keyframe pass, which ends by calling setCustomAnimations, between
 * BonePoseSupport.restore and BonePoseSupport.apply. A preview skips head tracking, and a static
 * preview resets every bone to its initial pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderJumpEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderJumpModel extends GeoModel<SpiderJumpEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spiderjumping.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spiderjumping.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spiderjumping.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spiderjumping.animation.json");

    /**
     * MODEL_ENTITY is chosen only once GeckoLib has baked a model under that id; otherwise
     * MODEL_FLAT is returned without checking that it is baked.
     */
    @Override
    public ResourceLocation getModelResource(SpiderJumpEntity animatable) {
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(SpiderJumpEntity animatable) {
        String raw = animatable.getTexture();
        // isBlank also catches whitespace-only strings, and both default spellings match in any
        // letter case, so "DEFAULT" falls back too.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
            raw = "spiderjumping";

        // Bare names resolve under lanvirel:textures/entities/ with a .png suffix; namespaced ids are used as given
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Namespaced ids never get .png added. For example, "red" becomes
        // lanvirel:textures/entities/red.png, "textures/x" becomes lanvirel:textures/x.png, and
        // "lanvirel:foo" stays as it is.
        if (!raw.contains(":") && !id.endsWith(".png"))
            id = id + ".png";

        // tryParse returns null instead of throwing for ids that ResourceLocation rejects, such as
        // "Red" with its uppercase letter, and those get the built-in texture.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spiderjumping.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SpiderJumpEntity animatable) {
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(SpiderJumpEntity animatable, long instanceId, AnimationState<SpiderJumpEntity> animationState) {
        // This runs after the keyframes are applied. Any preview returns before head tracking, so
        // a non-static preview keeps the keyframe pose as it is.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                // Static preview: reset every bone to its initial pose
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // A bone without an initial snapshot keeps its animated pose.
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
        // The "face" bone serves as the head; if the model lacks it, tracking is skipped.
        GeoBone head = getAnimationProcessor().getBone("face");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Angles arrive in degrees and bones take radians: a 30° pitch becomes 30 × π/180
                // ≈ 0.524. Both axes replace any keyframe rotation on this bone.
                head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
                head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
            }
        }
    }

    /**
     * apply runs after super, so it sees the pose from keyframes and setCustomAnimations; the
     * lambda turns GeckoLib's Optional lookup into the bone, or null for a name the model lacks.
     */
    @Override
    public void handleAnimations(SpiderJumpEntity entity, long instanceId, AnimationState<SpiderJumpEntity> state, float partialTick) {
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
