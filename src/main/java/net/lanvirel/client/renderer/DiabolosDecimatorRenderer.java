/*
 * Draws the Diabolos Decimator with GeckoLib and also exposes its animated bone frames and default
 * bounds to other code. Scale comes from DiabolosSizeProcedure and the entity's preview scale, and
 * that scale is used both for on-screen drawing and for the off-screen pose rebuilt in
 * geckoRendererBones. Three pieces of per-call state pass data between overrides: render sets the
 * ground-debug matrix and origin that renderRecursively reads, actuallyRender sets the GPU capture
 * that renderCubesOfBone feeds, and geckoGlowPass sets the mask that renderCube filters by. Each
 * piece is saved before it is changed and restored in a finally block, so nested or failing draws
 * leave the outer call's value in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.layer.DiabolosDecimatorLayer;
import net.lanvirel.entity.model.DiabolosDecimatorModel;
import net.lanvirel.procedures.DiabolosSizeProcedure;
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

public class DiabolosDecimatorRenderer extends GeoEntityRenderer<DiabolosDecimatorEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside actuallyRender, and only on a first pass for which AnimatedWorldMesh
     * selected a mesh; while it is set, bones are sampled into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only while geckoGlowPass runs its draw; a non-null value hides cubes that
     * GlowMaskSupport reports as not visible and disables the Iris whole-bone shortcut.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render entry, so a bone matrix multiplied by it gives a position
     * relative to the entity's render origin; null when ground debug drawing is off.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset, added to those relative positions to get
     * world coordinates for debug markers.
     */
    private Vec3 geckoGroundDrawOrigin;

    public DiabolosDecimatorRenderer(EntityRendererProvider.Context context) {
        super(context, new DiabolosDecimatorModel());
        // Shadow radius is fixed and does not follow the size procedure's scale.
        this.shadowRadius = 8f;
        addRenderLayer(new DiabolosDecimatorLayer(this));
    }

    /**
     * Invisible entities get the superclass's choice; otherwise the entity's own texture is drawn
     * as cutout with no backface culling, whatever texture argument was passed.
     */
    @Override
    public RenderType getRenderType(DiabolosDecimatorEntity animatable, ResourceLocation texture,
            net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, DiabolosDecimatorEntity animatable, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        // The hitbox and name-tag bones are hidden again on every frame before drawing.
        model.getBone("hitbox").ifPresent(b -> b.setHidden(true));
        model.getBone("tag_name").ifPresent(b -> b.setHidden(true));
        float scale = (float) DiabolosSizeProcedure.execute(animatable);
        // Both scale fields get the same value, so the model is scaled uniformly by the
        // superclass.
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // Preview scale goes on the stack only on the first pass, because re-render passes reuse
        // the already scaled stack and a second scale would compound it.
        if (!isReRender && previewScale != 1.0F)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(DiabolosDecimatorEntity animatable) {
        return 0;
    }

    /**
     * Rebuilds the render-time transforms on a fresh PoseStack in the same order as drawing
     * (scale, rider yaw, sleeping offset, native scale, rotations), runs the animations, then
     * walks the bones into world-space frames. Returns an empty map for other entity types or a
     * non-finite scale.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof DiabolosDecimatorEntity entity)) return Map.of();

        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = (float) DiabolosSizeProcedure.execute(entity) * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.scale(visualScale, visualScale, visualScale);

        boolean human = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding, body yaw follows the vehicle and the head is clamped to 85 degrees from it;
        // beyond 50 degrees (2500 is 50 squared) the body turns a further 20% of the offset.
        // Example: head 120, vehicle 0 gives clamped 85, body 35 + 17 = 52, net head yaw 68.
        if (human && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted back along the bed's direction by its standing eye height
        // minus 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
                stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
            }
        }

        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0f;
        float limbAmount = 0f;
        // Limb values stay zero while riding or dead; babies swing three times as fast, and the
        // swing amount is capped at 1.
        if (!human && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3f;
            limbAmount = Math.min(1f, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Counts as moving only when the mean of the absolute X and Z velocity reaches the motion
        // threshold and the limb amount is non-zero.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f
                >= getMotionAnimThreshold(entity) && limbAmount != 0f;
        AnimationState<DiabolosDecimatorEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(human, entity.isBaby(), -netHeadYaw, -headPitch));
        // Animation data is written into the shared baked model's bones, so the walk below reads
        // the pose just computed.
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        stack.translate(0, 0.01f, 0);

        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Interpolated world position; each bone position found on the stack is added to it.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // The whole-model frame is kept only if all its values are finite.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        // At most 1024 bone frames are collected
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // The caller gets an unmodifiable copy of the collected frames.
        return Map.copyOf(result);
    }

    /**
     * Applies GeckoLib's per-bone transforms in render order and records a frame for requested
     * bones; a null requested or selected set means no filter. Recursion stops at 1024 frames or
     * depth 128, and popPose in finally keeps the stack balanced if a step throws.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
            Set<?> selected) {
        if (result.size() >= 1024
                || depth > 128)
            return;
        if (selected != null && !selected.contains(bone)) return;
        stack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // Axes are the transformed unit vectors minus the transformed origin, so they
                // carry the bone's scale and rotation: a bone scaled by 2 with no rotation gives
                // an X axis of (2, 0, 0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Children start from this bone's matrix with the pivot offset removed, matching how
            // GeckoLib nests bones.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Lets the entity replace the vanilla body yaw with its own sampled yaw.
     */
    private float ultimateVisualYaw(DiabolosDecimatorEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(DiabolosDecimatorEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Both on-screen drawing and geckoRendererBones pass through here, so they share the
        // replaced yaw.
        super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, DiabolosDecimatorEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The previous capture is saved and cleared so that re-render passes from layers, or
        // nested draws, never sample into this pass's mesh.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = getTextureLocation(animatable);
                // Alpha is the top byte of the packed colour: 0x80FF0000 gives 128/255, about
                // 0.50.
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255f);
                // The capture is marked translucent only when the render type equals
                // entityTranslucent for this texture.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            // After the superclass has walked the bones into the capture, the mesh is submitted
            // with RGBA unpacked from colour; the cast requires bufferSource to be a BufferSource.
            if (gpuCapture != null)
                gpuCapture.submit(renderType,
                        (net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource, packedLight,
                        packedOverlay, ((colour >> 16) & 255) / 255f, ((colour >> 8) & 255) / 255f,
                        (colour & 255) / 255f, (colour >>> 24) / 255f);
        } finally {
            gpuCapture = previous;
        }
    }

    /**
     * With a capture active, the bone's pose is sampled and no vertices are written. With Iris
     * entity buffers and no glow mask, CubeGeometrySupport may draw the whole bone; otherwise
     * cubes are drawn one by one.
     */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get a three-element array of zeros.
        if (!(raw instanceof DiabolosDecimatorEntity entity)) return new double[3];
        double scale = DiabolosSizeProcedure.execute(entity) * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // Model bounds are scaled by size, preview scale and native scale, the same product used
        // in geckoRendererBones.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * The mask applies only while draw runs; restoring the earlier value lets nested glow passes
     * return to the outer mask.
     */
    public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
        net.minecraft.resources.ResourceLocation before = geckoGlowMask;
        try {
            geckoGlowMask = texture;
            draw.run();
        } finally {
            geckoGlowMask = before;
        }
    }

    @Override
    public void render(DiabolosDecimatorEntity entity, float interpolatedYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            // The debug fields are set fresh on each render, so a disabled entity never reuses
            // another entity's matrix.
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
            } else {
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            super.render(entity, interpolatedYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            geckoGroundDrawInverse = beforeInverse;
            geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, DiabolosDecimatorEntity animatable, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        // Debug markers are placed only on first passes while ground debugging is active, and only
        // for bones the support class marks.
        if (!isReRender && geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
            // A separate stack repeats the bone's transforms on a copy of the current pose, so the
            // real stack is untouched and super still applies them itself.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Multiplying by the entry inverse cancels the camera and entity placement, leaving
            // the bone pivot relative to the render origin.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse)
                    .mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(animatable, bone.getName(),
                    actual.x, actual.y, actual.z, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(com.mojang.blaze3d.vertex.PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // During a glow pass, cubes the mask does not cover are skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // CubeGeometrySupport returns true when it has drawn the cube itself; only otherwise does
        // the default GeckoLib cube drawing run.
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
