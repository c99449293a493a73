/*
 * Renders the spider ambusher through GeckoLib at a fixed four-times scale, multiplied by the
 * entity's preview scale, and uses a translucent render type unless the entity is invisible. It
 * can also rebuild the animated pose without drawing anything. It replays the body yaw, rotation
 * and animation setup on a fresh PoseStack and returns world-space frames for the requested bones.
 * Drawing can go through a captured GPU mesh, a per-bone or per-cube geometry path, or GeckoLib's
 * default cubes. Three mutable fields (gpuCapture, geckoGlowMask and the ground-debug pair) steer
 * those paths during a call. Each is saved and restored in try/finally, so nested calls see the
 * outer value again afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderAmbusherEntity;
import net.lanvirel.entity.layer.SpiderAmbusherLayer;
import net.lanvirel.entity.model.SpiderAmbusherModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Also serves as the bone and bounds source, so both must use the same scale and rotation steps as
 * the draw.
 */
public class SpiderAmbusherRenderer extends GeoEntityRenderer<SpiderAmbusherEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Set only while actuallyRender runs with a selected mesh. While it is set, renderCubesOfBone
     * samples bone poses instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;

    /**
     * Non-null only inside geckoGlowPass. It hides cubes not visible under the mask and disables
     * the Iris bone-level shortcut.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose matrix at render entry, so bone poses can be expressed relative to the
     * entity origin. It is null when ground debug drawing is off.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public SpiderAmbusherRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SpiderAmbusherModel());
        this.shadowRadius = 1f;
        addRenderLayer(new SpiderAmbusherLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderAmbusherEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Visible entities always get translucent rendering with their own texture, and the
        // texture argument is ignored.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityTranslucent(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderAmbusherEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Hidden on every pre-render, so these helper bones are never drawn.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // The 4.0 must match geckoRendererBones and geckoRendererDefaultBounds, or the sampled
        // frames and bounds drift from the drawn model.
        float scaleFactor = 4.0f;
        this.scaleHeight = scaleFactor;
        this.scaleWidth = scaleFactor;
        float geckoPreviewScaleFactor = animatable.geckoPreviewScale();
        // Applied only on the primary pass. A value of exactly 1.0 skips a no-op scale.
        if (!isReRender && geckoPreviewScaleFactor != 1.0f) {
            poseStack.scale(geckoPreviewScaleFactor, geckoPreviewScaleFactor, geckoPreviewScaleFactor);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SpiderAmbusherEntity animatable) {
        // Zero keeps the model upright during the death animation instead of tipping it over.
        return 0;
    }

    // Samples the animated pose of the requested bones as world-space frames.
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types yield an empty map rather than an error.
        if (!(rawEntity instanceof SpiderAmbusherEntity entity)) {
            return Map.of();
        }
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack poseStack = new PoseStack();
        float scaleFactor = 4.0f * entity.geckoPreviewScale();
        // A NaN or infinite preview scale would poison every frame, so nothing is returned.
        if (!Float.isFinite(scaleFactor)) {
            return Map.of();
        }
        poseStack.scale(scaleFactor, scaleFactor, scaleFactor);

        // Body and head yaw are interpolated for the partial tick, and the head yaw is stored
        // relative to the body.
        float rideBodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float standingHeadYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float rideHeadYaw = standingHeadYaw - rideBodyYaw;
        boolean riding = entity.isPassenger() && entity.getVehicle() != null;
        // When riding a living vehicle, the body follows the vehicle with the head clamped to
        // ±85°. Past 50° the body is nudged a further fifth toward the head. Example: head 100°,
        // vehicle 0° gives clamp 85°, body 15° plus 17° = 32°, head yaw 68°.
        if (riding && entity.getVehicle() instanceof LivingEntity vehicle) {
            rideBodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float yawDiff = Mth.wrapDegrees(standingHeadYaw - rideBodyYaw);
            float clampedYaw = Mth.clamp(yawDiff, -85.0f, 85.0f);
            rideBodyYaw = standingHeadYaw - clampedYaw;
            if (clampedYaw * clampedYaw > 2500.0f) {
                rideBodyYaw += clampedYaw * 0.2f;
            }
            rideHeadYaw = standingHeadYaw - rideBodyYaw;
        }
        // Sleeping entities are shifted opposite the bed direction by standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bedDirection = entity.getBedOrientation();
            if (bedDirection != null) {
                float pushAmount = entity.getEyeHeight(Pose.STANDING) - 0.1f;
                poseStack.translate(-bedDirection.getStepX() * pushAmount, 0.0f, -bedDirection.getStepZ() * pushAmount);
            }
        }
        float rotationScale = entity.getScale();
        poseStack.scale(rotationScale, rotationScale, rotationScale);
        // This dispatches to the override below, so sampling uses the same visual yaw as the draw.
        applyRotations(entity, poseStack, entity.tickCount + partialTick, rideBodyYaw, partialTick, rotationScale);
        float limbSwing = 0.0f, limbSwingAmount = 0.0f;
        // Limb swing stays zero when riding or dead. Babies triple the swing, and the amount is
        // capped at 1.
        if (!riding) {
            if (entity.isAlive()) {
                limbSwingAmount = entity.walkAnimation.speed(partialTick);
                limbSwing = entity.walkAnimation.position(partialTick);
                if (entity.isBaby()) {
                    limbSwing *= 3.0f;
                }
                limbSwingAmount = Math.min(1.0f, limbSwingAmount);
            }
        }
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Averages the absolute x and z velocity. Example: (0.1, 0, -0.05) gives 0.075, which is
        // then compared with the motion threshold.
        float speedSquared = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2;
        boolean actuallyMoving = speedSquared >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
        // Head yaw and pitch are negated into the model data. handleAnimations then sets the bone
        // transforms for this partial tick before the walk reads them.
        AnimationState<SpiderAmbusherEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, actuallyMoving);
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(riding, entity.isBaby(), -rideHeadYaw, -pitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
        getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState, partialTick);

        // The small lift is applied before any bone, so every sampled frame includes it.
        poseStack.translate(0.0f, 0.01f, 0.0f);
        LinkedHashMap<String, GeckoRendererBoneFrame> bones = new LinkedHashMap<>();
        // Frames are computed in model space and then offset by this interpolated position to
        // reach world space.
        Vec3 entityPosition = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, entityPosition);
        // The model frame is stored only when all its values are finite.
        if (modelFrame.finite()) {
            bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
        // The walk skips any bone outside this set, and a null set means no filtering.
        Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone bone : sourceModel.topLevelBones()) {
            // Caps the map at 1024 entries, matching the check inside the walk.
            if (bones.size() >= 1024) {
                break;
            }
            geckoRendererWalk(poseStack, bone, entityPosition, bones, 0, requestedBones, selectedBones);
        }
        return Map.copyOf(bones);
    }

    /**
     * Applies GeckoLib's per-bone order: translate, pivot, rotate, scale. It records a frame,
     * removes the pivot and recurses into the children. Depth over 128 or a full map stops the
     * walk.
     */
    private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 entityPosition, Map<String, GeckoRendererBoneFrame> bones, int depth, Set<String> requestedBones, Set<?> selectedBones) {
        if (bones.size() >= 1024 || depth > 128) {
            return;
        }
        if (selectedBones != null && !selectedBones.contains(bone)) {
            return;
        }
        // Push and pop inside try/finally keep the stack balanced on early return, so each sibling
        // starts from its parent's pose.
        poseStack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(poseStack, bone);
            RenderUtil.translateToPivotPoint(poseStack, bone);
            RenderUtil.rotateMatrixAroundBone(poseStack, bone);
            RenderUtil.scaleMatrixForBone(poseStack, bone);
            // A null requestedBones records every bone that is visited.
            if (requestedBones == null || requestedBones.contains(bone.getName())) {
                Matrix4f pose = poseStack.last().pose();
                // Transforming the origin and the three unit points, then subtracting the origin,
                // gives the axes of the linear part, scale included. A bone scaled by 2 under a
                // total model scale of 4 yields axes of length 8.
                org.joml.Vector3f origin = pose.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f local = pose.transformPosition(new org.joml.Vector3f(1.0f, 0.0f, 0.0f));
                org.joml.Vector3f up = pose.transformPosition(new org.joml.Vector3f(0.0f, 1.0f, 0.0f));
                org.joml.Vector3f forward = pose.transformPosition(new org.joml.Vector3f(0.0f, 0.0f, 1.0f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(entityPosition.add(origin.x, origin.y, origin.z), new Vec3(local.x - origin.x, local.y - origin.y, local.z - origin.z), new Vec3(up.x - origin.x, up.y - origin.y, up.z - origin.z), new Vec3(forward.x - origin.x, forward.y - origin.y, forward.z - origin.z));
                if (frame.finite()) {
                    bones.put(bone.getName(), frame);
                }
            }
            // The pivot offset is removed after recording, so the frame sits at the pivot but
            // children inherit the pose without that offset.
            RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (bones.size() >= 1024) {
                    return;
                }
                geckoRendererWalk(poseStack, child, entityPosition, bones, depth + 1, requestedBones, selectedBones);
            }
        } finally {
            poseStack.popPose();
        }
    }

    private float ultimateVisualYaw(SpiderAmbusherEntity entity, float partialTick, float bodyYaw) {
        return entity.ultimateSampleVisualYaw(partialTick, bodyYaw);
    }

    // Renders with the entity's visual yaw instead of the plain body yaw.
    @Override
    protected void applyRotations(SpiderAmbusherEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, SpiderAmbusherEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The outer capture is saved and cleared, so only this call's own selection is active, and
        // the finally block restores it.
        AnimatedWorldMesh.Capture previousCapture = gpuCapture;
        gpuCapture = null;
        try {
            // Captures only on the primary pass. Alpha comes from the top byte of colour, so
            // 0x80FFFFFF gives 128/255 ≈ 0.502.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255f);
                if (mesh != null) {
                    // The flag is true for the translucent type that getRenderType picks for
                    // visible entities.
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
                }
            }

            // With a capture set, the bone walk inside the superclass reaches renderCubesOfBone,
            // which samples instead of drawing.
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);

            if (gpuCapture != null) {
                // Colour is split into RGBA floats. For example, 0xFF336699 gives 0.2, 0.4, 0.6
                // and 1.0.
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f, ((colour >>> 24) & 0xFF) / 255f);
            }
        } finally {
            gpuCapture = previousCapture;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        // Skipped while a glow mask is active, so masked passes go through the per-cube path where
        // renderCube applies the mask. It falls through when renderBone returns false.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        if (rawEntity instanceof SpiderAmbusherEntity entity) {
            // Uses the same 4 × preview × entity scale on all three axes as the draw. Other
            // entities get three zeros.
            double boundsBaseScale = 4.0 * entity.geckoPreviewScale();
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), boundsBaseScale * entity.getScale(), boundsBaseScale * entity.getScale(), boundsBaseScale * entity.getScale());
        }
        return new double[3];
    }

    // Runs the draw with only the cubes visible under the given glow mask.
    public void geckoGlowPass(ResourceLocation glow, Runnable body) {
        // The outer mask is restored even if body throws, so nested glow passes unwind correctly.
        ResourceLocation outer = geckoGlowMask;
        try {
            geckoGlowMask = glow;
            body.run();
        } finally {
            geckoGlowMask = outer;
        }
    }

    @Override
    public void render(SpiderAmbusherEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The outer debug state is saved and restored around the draw, so a nested render cannot
        // leave stale matrices behind.
        Matrix4f outerInverse = geckoGroundDrawInverse;
        Vec3 outerOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The matrix is copied before inversion, so the live pose matrix is untouched. The
                // origin adds the render offset, matching the point the pose stack starts from.
                geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
            } else {
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            geckoGroundDrawInverse = outerInverse;
            geckoGroundDrawOrigin = outerOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, SpiderAmbusherEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Markers are drawn only on the primary pass, only with debug state set, and only for
        // bones the debug support asks for.
        if (!isReRender && geckoGroundDrawInverse != null&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack, seeded with the current pose, lets the bone transforms be applied
            // without disturbing the stack the superclass keeps using.
            PoseStack markerPose = new PoseStack();
            markerPose.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(markerPose, bone);
            RenderUtil.translateToPivotPoint(markerPose, bone);
            RenderUtil.rotateMatrixAroundBone(markerPose, bone);
            RenderUtil.scaleMatrixForBone(markerPose, bone);
            // Inverse entry pose times bone pose gives the bone pivot relative to the render
            // origin. The copy keeps the stored inverse intact for later bones.
            org.joml.Vector3f local = new Matrix4f(geckoGroundDrawInverse).mul(markerPose.last().pose()).transformPosition(new org.joml.Vector3f());
            Vec3 position = geckoGroundDrawOrigin.add(local.x, local.y, local.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), position.x, position.y, position.z, partialTick);
        }
        super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // The mask check runs first, so a hidden cube never reaches custom or default geometry.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // When custom geometry reports it drew the cube, the default cube rendering is skipped.
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
