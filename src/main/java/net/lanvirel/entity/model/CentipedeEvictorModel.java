/*
 * Supplies GeckoLib with the geometry, animation and texture for CentipedeEvictorEntity and aims
 * its "fronthead" bone each frame. The model and animation use the entity-subfolder
 * centipedeevictor files when baked, and flat files otherwise. The texture defaults to
 * centipedeevictorboss. Per frame, BonePoseSupport.restore runs, then GeckoLib's animation pass,
 * which calls setCustomAnimations, then BonePoseSupport.apply. Outside preview mode the head pitch
 * follows the entity's look, while yaw follows it only when ultimateFacingTarget returns null.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.CentipedeEvictorEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class CentipedeEvictorModel extends GeoModel<CentipedeEvictorEntity> {
    private static final ResourceLocation MODEL_ENTITY =
        ResourceLocation.parse("lanvirel:geo/entity/centipedeevictor.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
        ResourceLocation.parse("lanvirel:animations/entity/centipedeevictor.animation.json");
    private static final ResourceLocation MODEL_FLAT =
        ResourceLocation.parse("lanvirel:geo/centipedeevictor.geo.json");
    private static final ResourceLocation ANIM_FLAT =
        ResourceLocation.parse("lanvirel:animations/centipedeevictor.animation.json");

    @Override
    public ResourceLocation getModelResource(CentipedeEvictorEntity animatable) {
        // The subfolder copy is used only when it is present in the baked-model map, and the flat
        // path is the fallback.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(CentipedeEvictorEntity animatable) {
        String raw = animatable.getTexture();
        // Every one of these cases, with case ignored for both labels, becomes
        // "centipedeevictorboss".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "centipedeevictorboss";
        }
        // Bare names resolve under lanvirel:textures/entities/ with ".png" appended
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // raw is tested, so a namespaced id keeps no ".png" suffix. For example,
        // "centipedeevictorboss2" becomes "lanvirel:textures/entities/centipedeevictorboss2.png" and
        // "textures/b.png" becomes "lanvirel:textures/b.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id += ".png";
        }
        // An id with characters a resource location rejects parses to null. For example, "Boss2"
        // falls back to the centipedeevictorboss texture.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/centipedeevictorboss.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CentipedeEvictorEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(CentipedeEvictorEntity animatable, long instanceId, AnimationState<CentipedeEvictorEntity> animationState) {
        // Any preview, static or not, returns before head tracking. Only a static one resets
        // bones.
        if (animatable.geckoPreviewActive()) {
            // Static preview: hold every bone at its initial pose
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // Without an initial snapshot a bone is left as animated.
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
        // Head tracking needs a "fronthead" bone and is skipped if the model has none.
        GeoBone head = getAnimationProcessor().getBone("fronthead");
        if (head != null) {
            // With no entity model data on this state the head keeps the animated rotation.
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Pitch always follows the look, converted from degrees to radians. For example, a
                // pitch of 30 gives about 0.524.
                head.setRotX(entityData.headPitch() * (float) (Math.PI / 180.0));
                // A non-null ultimateFacingTarget forces yaw to 0, so setRotY writes 0 radians and
                // overrides any animated Y rotation instead of applying netHeadYaw.
                float yaw = animatable.ultimateFacingTarget() != null ? 0.0F : entityData.netHeadYaw();
                head.setRotY(yaw * (float) (Math.PI / 180.0));
            }
        }
    }

    @Override
    public void handleAnimations(CentipedeEvictorEntity entity, long instanceId, AnimationState<CentipedeEvictorEntity> state, float partialTick) {
        // restore comes before the animation pass and its setCustomAnimations call, and apply
        // comes after them, so apply runs with the head angles already written. Unknown bone names
        // resolve to null.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
