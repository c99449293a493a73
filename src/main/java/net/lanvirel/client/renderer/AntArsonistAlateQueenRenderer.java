/*
 * Draws the alate queen entity through GeckoLib at a size taken from AntQueenSizeProcedure and a
 * preview scale, and rebuilds its animated pose off-screen to report per-bone world frames and
 * default model bounds. Three pieces of render state are each set for the length of one call and
 * put back in finally blocks: the GPU capture during actuallyRender, the glow mask during
 * geckoGlowPass, and the ground-debug matrix and origin during render. While set, they change how
 * bones and cubes are drawn or marked. Cube drawing tries CubeGeometrySupport first and falls back
 * to GeckoLib.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.layer.AntArsonistAlateQueenLayer;
import net.lanvirel.entity.model.AntArsonistAlateQueenModel;
import net.lanvirel.procedures.AntQueenSizeProcedure;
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

public class AntArsonistAlateQueenRenderer extends GeoEntityRenderer<AntArsonistAlateQueenEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender after a mesh was selected; while set, renderCubesOfBone
     * samples each bone into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set by geckoGlowPass for the length of its draw; while non-null, renderCube skips cubes that
     * GlowMaskSupport reports as not visible, and the Iris bone path in renderCubesOfBone is
     * skipped.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose matrix on entry to render, set only while ground debug drawing is
     * enabled; it turns bone matrices into offsets from that entry pose.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset, paired with the inverse above to place
     * debug markers in the world.
     */
    private Vec3 geckoGroundDrawOrigin;

    public AntArsonistAlateQueenRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AntArsonistAlateQueenModel());
        this.shadowRadius = 2f;
        this.addRenderLayer(new AntArsonistAlateQueenLayer(this));
    }

    /**
     * Invisible entities keep GeckoLib's default type; otherwise a translucent type is built from
     * getTextureLocation rather than from the texture argument.
     */
    @Override
    public RenderType getRenderType(AntArsonistAlateQueenEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        if (animatable.isInvisible()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.entityTranslucent(this.getTextureLocation(animatable));
    }

    /**
     * The size scale goes through scaleHeight and scaleWidth so GeckoLib applies it on every pass,
     * while the preview scale is applied to the stack only on the first pass, so a re-render does
     * not scale a second time.
     */
    @Override
    public void preRender(PoseStack poseStack, AntArsonistAlateQueenEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        float scale = (float) AntQueenSizeProcedure.execute(animatable);
        scaleHeight = scale;
        scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        if (!isReRender && previewScale != 1f) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(AntArsonistAlateQueenEntity entity) {
        // Zero keeps the body upright during the death animation.
        return 0;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity source, float partialTick) {
        if (!(source instanceof AntArsonistAlateQueenEntity entity)) {
            return Map.of();
        }
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack poseStack = new PoseStack();
        // Size and preview scale multiply, e.g. size 2 with preview 0.5 gives 1; a NaN or infinite
        // product ends the call early.
        float scale = (float) AntQueenSizeProcedure.execute(entity) * entity.geckoPreviewScale();
        if (!Float.isFinite(scale)) {
            return Map.of();
        }
        poseStack.scale(scale, scale, scale);

        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headRot - bodyRot;
        // On a living vehicle the body follows the vehicle's yaw, and head yaw relative to it is
        // clamped to ±85. Past 50 degrees (2500 is 50 squared) the body turns 20% further toward
        // the head. Example: head 100, vehicle 0 gives net 85 and body 15, then 7225 > 2500 adds
        // 17, so body 32 and net yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
            bodyRot = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
            netHeadYaw = headRot - bodyRot;
            float netHeadYaw1 = Mth.wrapDegrees(netHeadYaw);
            if (netHeadYaw1 < -85)
                netHeadYaw1 = -85;
            if (netHeadYaw1 >= 85)
                netHeadYaw1 = 85;
            bodyRot = headRot - netHeadYaw1;
            if (netHeadYaw1 * netHeadYaw1 > 2500)
                bodyRot += netHeadYaw1 * 0.2F;
            netHeadYaw = headRot - bodyRot;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            // While sleeping, the model shifts against the bed direction by standing eye height
            // minus 0.1.
            Direction bedDirection = entity.getBedOrientation();
            if (bedDirection != null) {
                float eyePosOffset = (entity.getEyeHeight(Pose.STANDING)) - 0.1F;
                poseStack.translate(-bedDirection.getStepX() * eyePosOffset, 0, -bedDirection.getStepZ() * eyePosOffset);
            }
        }
        float nativeScale = entity.getScale();
        poseStack.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyRot, partialTick, nativeScale);
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        // Limb swing stays zero while riding or dead; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) {
                limbSwing *= 3.0F;
            }
            if (limbSwingAmount > 1.0F) {
                limbSwingAmount = 1.0F;
            }
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 motion = entity.getDeltaMovement();
        // Counts as moving when the mean of |x| and |z| motion reaches the threshold, e.g. (0.02,
        // 0, 0.04) gives 0.03, and limbs are swinging.
        boolean moving = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
        AnimationState<AntArsonistAlateQueenEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are passed negated in the entity model data.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        // This sets the animated bone transforms on the baked model, which the walk below then
        // reads.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        poseStack.translate(0, 0.01f, 0);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The stack holds only offsets from the entity, so each frame adds them to this
        // interpolated position.
        Vec3 worldOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, worldOrigin);
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        // A null selected set lets the walk enter every bone, and a null requested set records
        // every bone it enters.
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(source);
        java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        // At most 1024 bone frames are collected
        for (GeoBone bone : model.topLevelBones()) {
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(poseStack, bone, worldOrigin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Stops at 1024 entries or past depth 128 and skips bones outside the selected set. Each bone
     * is transformed in GeckoLib's order before it is recorded. The push and pop in try/finally
     * keep the shared stack balanced even on an early return.
     */
    private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 worldOrigin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
            return;
        }
        poseStack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(poseStack, bone);
            RenderUtil.translateToPivotPoint(poseStack, bone);
            RenderUtil.rotateMatrixAroundBone(poseStack, bone);
            RenderUtil.scaleMatrixForBone(poseStack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                // Bone frame: world position plus the transformed unit axes
                Matrix4f matrix = poseStack.last().pose();
                Vector3f position = matrix.transformPosition(new Vector3f());
                Vector3f xAxis = matrix.transformPosition(new Vector3f(1, 0, 0));
                Vector3f yAxis = matrix.transformPosition(new Vector3f(0, 1, 0));
                Vector3f zAxis = matrix.transformPosition(new Vector3f(0, 0, 1));
                // Each axis is the transformed unit point minus the transformed origin, so it
                // carries rotation and scale: a bone scaled by 2 under a model scale of 1 gives an
                // x axis of length 2.
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(worldOrigin.add(position.x, position.y, position.z), new Vec3(xAxis.x - position.x, xAxis.y - position.y, xAxis.z - position.z), new Vec3(yAxis.x - position.x, yAxis.y - position.y, yAxis.z - position.z), new Vec3(zAxis.x - position.x, zAxis.y - position.y, zAxis.z - position.z));
                // A non-finite frame is dropped, but the bone's children are still walked.
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }
            // Children start from the bone's own origin, not from its pivot.
            RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) {
                    return;
                }
                geckoRendererWalk(poseStack, child, worldOrigin, result, depth + 1, requested, selected);
            }
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, AntArsonistAlateQueenEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation textureLocation = getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, textureLocation, bufferSource, (colour >>> 24) / 255f);
                if (mesh != null) {
                    // The translucent flag holds exactly when the type matches what getRenderType
                    // returns for a visible entity.
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(textureLocation));
                }
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            if (gpuCapture != null) {
                // Colour is ARGB: 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128/255, about
                // 0.502. The cast needs the buffer source to be a BufferSource.
                gpuCapture.submit(renderType, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f, (colour >>> 24) / 255f);
            }
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // While a GPU capture is active, bones are sampled instead of drawn
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        // With Iris entity buffers and no glow pass, the bone is finished when
        // CubeGeometrySupport.renderBone returns true; otherwise it falls through to GeckoLib.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour)) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity source) {
        if (source instanceof AntArsonistAlateQueenEntity entity) {
            double scale = AntQueenSizeProcedure.execute(entity) * entity.geckoPreviewScale();
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
        }
        return new double[3];
    }

    /**
     * Nested passes are allowed because the earlier mask is restored even if the draw throws.
     */
    public void geckoGlowPass(ResourceLocation textureLocation, Runnable draw) {
        ResourceLocation previous = geckoGlowMask;
        try {
            geckoGlowMask = textureLocation;
            draw.run();
        } finally {
            geckoGlowMask = previous;
        }
    }

    @Override
    public void render(AntArsonistAlateQueenEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Matrix4f previousInverse = geckoGroundDrawInverse;
        Vec3 previousOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
            } else {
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
    public void renderRecursively(PoseStack poseStack, AntArsonistAlateQueenEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Markers are drawn only on the first pass and only for bones that AnimationGroundSupport
        // selects.
        if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
            // A separate stack receives the bone transforms so the real stack GeckoLib renders
            // with is left untouched.
            PoseStack markerPose = new PoseStack();
            markerPose.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(markerPose, bone);
            RenderUtil.translateToPivotPoint(markerPose, bone);
            RenderUtil.rotateMatrixAroundBone(markerPose, bone);
            RenderUtil.scaleMatrixForBone(markerPose, bone);
            // Multiplying by the entry inverse leaves only the offset added since render began,
            // which is then added to the world origin.
            Vector3f local = new Matrix4f(geckoGroundDrawInverse).mul(markerPose.last().pose()).transformPosition(new Vector3f());
            Vec3 marker = geckoGroundDrawOrigin.add(local.x, local.y, local.z);
            AnimationGroundSupport.debugDraw(animatable, bone.getName(), marker.x, marker.y, marker.z, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // During a glow pass, hidden cubes are skipped; otherwise custom geometry is tried before
        // GeckoLib's own cube drawing.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
