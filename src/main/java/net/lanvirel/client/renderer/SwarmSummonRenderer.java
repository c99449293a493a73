/*
 * Renders the swarm summon with GeckoLib, translucent and at 0.9 times its preview scale, and also
 * serves its bone frames and default bounds to other systems. During drawing, render first sets up
 * ground-debug state, then actuallyRender may set up a GPU mesh capture that diverts bone cubes in
 * renderCubesOfBone, and renderCube filters cubes during a glow pass. These four per-draw fields
 * are shared across the call chain. Each setter saves the old value and restores it in a finally
 * block, so nested or failing draws leave the outer state intact. geckoRendererBones replays the
 * render transforms on a fresh PoseStack to report world-space bone frames without drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SwarmSummonEntity;
import net.lanvirel.entity.model.SwarmSummonModel;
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
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SwarmSummonRenderer extends GeoEntityRenderer<SwarmSummonEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Set only inside actuallyRender when a mesh was selected; while non-null, renderCubesOfBone
     * samples bone poses into it instead of emitting cube vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Texture of the active glow pass. While non-null, renderCube drops cubes GlowMaskSupport
     * reports as not visible, and the Iris bone path in renderCubesOfBone is bypassed.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose matrix at render entry, paired with the interpolated world origin below;
     * both are non-null only while ground debug drawing is enabled, and renderRecursively uses
     * them to turn a bone pivot into a world position.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public SwarmSummonRenderer(EntityRendererProvider.Context context) {
        super(context, new SwarmSummonModel());
        this.shadowRadius = 0.2f;
    }

    @Override
    public RenderType getRenderType(SwarmSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities use the parent's render type; otherwise the pass is translucent using
        // getTextureLocation, ignoring the texture argument.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SwarmSummonEntity animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The hitbox and tag_name bones are hidden on every pre-render, so they never produce
        // geometry.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        scaleHeight = 0.9F;
        scaleWidth = 0.9F;
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale is applied only on the main pass, so re-render passes over the same
        // stack are not scaled again.
        if (!isReRender && previewScale != 1f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SwarmSummonEntity animatable) {
        // Returning zero makes applyRotations add no sideways death tilt.
        return 0.0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTicks) {
        // Returns an empty map for other entity types and for a non-finite scale, such as a NaN
        // preview scale.
        if (!(rawEntity instanceof SwarmSummonEntity entity))
            return Map.of();
        software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float modelScale = 0.9F * entity.geckoPreviewScale();
        if (!Float.isFinite(modelScale))
            return Map.of();
        stack.scale(modelScale, modelScale, modelScale);
        boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, body yaw follows the vehicle and the head is limited to
        // ±85° from it; beyond 50° (2500 = 50²) the body turns a further fifth. Example: head 80°,
        // vehicle body 0° gives bodyYaw 16 and netHeadYaw 64.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTicks, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clampedHeadYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clampedHeadYaw;
            if (clampedHeadYaw * clampedHeadYaw > 2500f)
                bodyYaw += clampedHeadYaw * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted against its bed direction by standing eye height minus 0.1,
        // as when drawn.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bedOrientation = entity.getBedOrientation();
            if (bedOrientation != null) {
                float eyePos = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bedOrientation.getStepX() * eyePos, 0.0F, -bedOrientation.getStepZ() * eyePos);
            }
        }
        float scale = entity.getScale();
        stack.scale(scale, scale, scale);
        this.applyRotations(entity, stack, entity.tickCount + partialTicks, bodyYaw, partialTicks, scale);
        float limbSwing = 0.0F;
        float limbSwingAmount = 0.0F;
        // Limb swing stays zero when riding or dead; babies swing three times as fast and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTicks);
            limbSwing = entity.walkAnimation.position(partialTicks);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            if (limbSwingAmount > 1.0F)
                limbSwingAmount = 1.0F;
        }
        float headPitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving requires the mean of the absolute x and z velocity to reach the motion threshold
        // and a nonzero swing amount.
        boolean isMoving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f) >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
        AnimationState<SwarmSummonEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTicks, isMoving);
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        // Animations are applied to the baked model's bones here, so the walk below reads poses
        // for this partial tick.
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTicks);
        stack.translate(0.0F, 0.01F, 0.0F);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Interpolated world position; each frame is this origin plus the model-space offset from
        // the stack.
        Vec3 origin = new Vec3(
                Mth.lerp(partialTicks, entity.xOld, entity.getX()),
                Mth.lerp(partialTicks, entity.yOld, entity.getY()),
                Mth.lerp(partialTicks, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // A null requested set means every bone is recorded; the selected hierarchy limits which
        // branches are visited at all.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName,
                software.bernie.geckolib.cache.object.GeoBone::getChildBones);
        for (software.bernie.geckolib.cache.object.GeoBone bone : sourceModel.topLevelBones()) {
            // The map is capped at 1024 entries, the model frame included.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, bone, origin, result, 0, requested, selected);
        }
        // Returned as an unmodifiable copy.
        return Map.copyOf(result);
    }

    // Walks the bone hierarchy, recording a world-space frame for each requested bone (capped at 1024 bones, depth 128).
    private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin,
                                    Map<String, GeckoRendererBoneFrame> result, int depth,
                                    Set<String> requested, Set<?> selected) {
        // A bone outside the selected hierarchy is skipped together with all its descendants.
        if (result.size() >= 1024 || depth > 128
                || selected != null && !selected.contains(bone)) {
            return;
        }
        // Push and pop in try/finally keep the shared stack balanced even if a transform throws.
        stack.pushPose();
        try {
            // Same order of bone transforms as GeckoLib's rendering, so frames line up with drawn
            // geometry.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // Axes are found by transforming unit points and subtracting the transformed
                // origin, so they carry scale: a bone scaled by 0.9 yields axis vectors of length
                // 0.9.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Undoing the pivot before the children leaves them starting from this bone's
            // transform without its pivot offset.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, SwarmSummonEntity animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The outer capture is kept and restored in finally, so a nested call cannot leave its own
        // capture behind.
        AnimatedWorldMesh.Capture previousCapture = gpuCapture;
        gpuCapture = null;
        try {
            // Capture is attempted only on the main pass and only when AnimatedWorldMesh reports
            // it is available.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = getTextureLocation(animatable);
                // Alpha comes from the top byte of colour: 0x80 gives 128/255 ≈ 0.50.
                float alpha = (colour >>> 24) / 255.0F;
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            // The parent's bone walk has now filled the capture through renderCubesOfBone, so the
            // mesh is submitted once with the RGBA unpacked from colour.
            if (gpuCapture != null)
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
                        ((colour >> 16) & 0xFF) / 255.0F, ((colour >> 8) & 0xFF) / 255.0F, (colour & 0xFF) / 255.0F,
                        (colour >>> 24) / 255.0F);
        } finally {
            gpuCapture = previousCapture;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // With a capture active, only the bone pose is recorded and no cube vertices are written
        // to the buffer.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        // The Iris geometry path is taken only outside a glow pass, since glow passes need the
        // per-cube filtering in renderCube.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        // Non-swarm entities get three zero extents.
        if (!(rawEntity instanceof SwarmSummonEntity entity))
            return new double[3];
        // Model bounds are scaled uniformly by 0.9 × preview scale × entity scale, matching the
        // factors used in geckoRendererBones.
        double base = 0.9 * entity.geckoPreviewScale();
        software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), base * entity.getScale(), base * entity.getScale(), base * entity.getScale());
    }

    /**
     * Installs texture as the glow mask for the duration of draw and restores the previous mask
     * afterwards, so nested passes unwind correctly.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        ResourceLocation before = geckoGlowMask;
        try {
            geckoGlowMask = texture;
            draw.run();
        } finally {
            geckoGlowMask = before;
        }
    }

    @Override
    public void render(SwarmSummonEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Matrix4f previousInverse = geckoGroundDrawInverse;
        Vec3 previousOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse of the entry pose lets later bone matrices be expressed relative to
                // the entity's render origin.
                geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                        .add(getRenderOffset(entity, partialTick));
            } else {
                // Cleared explicitly so a nested render with debugging off does not reuse an outer
                // entity's matrices.
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            geckoGroundDrawInverse = previousInverse;
            geckoGroundDrawOrigin = previousOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, SwarmSummonEntity entity, software.bernie.geckolib.cache.object.GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Markers are drawn only on the main pass, for bones AnimationGroundSupport asks for, and
        // only when render captured the debug state.
        if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // The bone transform is replayed on a separate stack so the stack used for drawing is
            // not changed.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // The inverse of the entry pose times the bone pose gives the pivot relative to the
            // entity origin; adding the stored origin yields its world position.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
        }
        super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // During a glow pass, cubes not visible for the glow texture are skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // If CubeGeometrySupport draws the cube itself, the parent's cube rendering is skipped.
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
