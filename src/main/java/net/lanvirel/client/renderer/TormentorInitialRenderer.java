/*
 * Draws the tormentor entity through GeckoLib at eight times model scale and also reports its
 * animated bone frames and default bounds to other code. geckoRendererBones rebuilds the
 * render-time transforms on a fresh PoseStack: preview scale, sleeping offset, entity scale, body
 * rotation and animation. It then walks the bone tree and records each wanted bone's world origin
 * and axis vectors. During drawing, actuallyRender, renderCubesOfBone and renderCube send cube
 * output to a GPU mesh capture, a glow-mask filter or a cube geometry helper before falling back
 * to GeckoLib. The per-call fields are set for one call and restored in finally blocks, so nested
 * calls leave the outer value in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.TormentorInitialEntity;
import net.lanvirel.entity.model.TormentorInitialModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class TormentorInitialRenderer
        extends GeoEntityRenderer<TormentorInitialEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Non-null only inside geckoGlowPass; while set, renderCube drops cubes the mask hides and
     * renderCubesOfBone skips the Iris helper path.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;

    /**
     * Inverse of the pose matrix at render entry, set only while debug ground drawing is enabled;
     * renderRecursively uses it to turn a bone matrix into an offset from the entity's render
     * root.
     */
    private org.joml.Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset, paired with the inverse above to turn that
     * offset into world coordinates.
     */
    private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

    public TormentorInitialRenderer(EntityRendererProvider.Context context) {
        super(context, new TormentorInitialModel());
        this.shadowRadius = 20f;
    }

    @Override
    public RenderType getRenderType(TormentorInitialEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep GeckoLib's default type; visible ones always use the translucent
        // type, which actuallyRender checks for when flagging the capture.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, TormentorInitialEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Both bones are hidden before every pass, re-renders included, so they never add
        // geometry.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // GeckoLib's superclass preRender applies these fields, so the model is drawn eight times
        // larger than authored.
        float scale = 8f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale is applied only on the first pass; a value of exactly 1 is skipped
        // because it would change nothing.
        if (!isReRender && previewScale != 1f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(TormentorInitialEntity animatable) {
        // Zero removes the sideways tilt GeckoLib applies while the entity dies.
        return 0.0F;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float delta) {
        // Other entity types report no bones.
        if (!(rawEntity instanceof TormentorInitialEntity e))
            return java.util.Map.of();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(e));
        PoseStack poseStack = new PoseStack();
        // Model scale times preview scale, for example 8 × 0.5 = 4; a NaN or infinite result
        // returns an empty map instead of poisoning every frame.
        float modelScale = 8f * e.geckoPreviewScale();
        if (!Float.isFinite(modelScale))
            return java.util.Map.of();
        poseStack.scale(modelScale, modelScale, modelScale);
        boolean seated = e.isPassenger() && e.getVehicle() != null;
        float bodyYaw = net.minecraft.util.Mth.rotLerp(delta, e.yBodyRotO, e.yBodyRot);
        float netHeadYaw = net.minecraft.util.Mth.rotLerp(delta, e.yHeadRotO, e.yHeadRot) - bodyYaw;
        float headPitch = net.minecraft.util.Mth.lerp(delta, e.xRotO, e.getXRot());
        // When riding a living vehicle, the body starts from the vehicle's yaw and the head offset
        // is clamped to ±85°. Past 50° (2500 = 50²) the body turns a further fifth of the clamped
        // offset. Example: head 100°, vehicle 0° gives net 100, clamped 85, body 15 + 17 = 32, so
        // the final head yaw is 68.
        if (seated && e.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
            bodyYaw = net.minecraft.util.Mth.rotLerp(delta, vehicle.yBodyRotO, vehicle.yBodyRot);
            netHeadYaw = net.minecraft.util.Mth.rotLerp(delta, e.yHeadRotO, e.yHeadRot) - bodyYaw;
            float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(netHeadYaw), -85f, 85f);
            bodyYaw = (net.minecraft.util.Mth.rotLerp(delta, e.yHeadRotO, e.yHeadRot) - clamped);
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = net.minecraft.util.Mth.rotLerp(delta, e.yHeadRotO, e.yHeadRot) - bodyYaw;
        }
        // A sleeping entity is shifted against the bed direction by its standing eye height less
        // 0.1, and only when a bed orientation exists.
        if (e.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
            Direction bed = e.getBedOrientation();
            if (bed != null) {
                float standingEye = e.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
                poseStack.translate((-bed.getStepX()) * standingEye, 0f, (-bed.getStepZ()) * standingEye);
            }
        }
        // Entity scale stacks on top of the model scale set earlier.
        float ageScale = e.getScale();
        poseStack.scale(ageScale, ageScale, ageScale);
        // The age argument is tickCount plus the partial tick, so rotations interpolate between
        // ticks.
        applyRotations(e, poseStack, e.tickCount + delta, bodyYaw, delta, ageScale);
        float limbSwing = 0f;
        float limbSwingAmount = 0f;
        // Limb values stay zero while seated or dead; babies swing three times faster, and the
        // swing amount is capped at 1.
        if (!seated && e.isAlive()) {
            limbSwingAmount = e.walkAnimation.speed(delta);
            limbSwing = e.walkAnimation.position(delta);
            if (e.isBaby()) limbSwing *= 3f;
            limbSwingAmount = Math.min(1f, limbSwingAmount);
        }
        float headPitchApplied = headPitch;
        net.minecraft.world.phys.Vec3 motion = e.getDeltaMovement();
        // Average horizontal speed decides walking, for example motion (0.04, 0, 0.02) gives 0.03,
        // and it must also meet the threshold with a non-zero swing amount.
        boolean walking = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2f >= this.getMotionAnimThreshold(e) && limbSwingAmount != 0f;
        software.bernie.geckolib.animation.AnimationState<TormentorInitialEntity> state = new software.bernie.geckolib.animation.AnimationState<>(e, limbSwing, limbSwingAmount, delta, walking);
        state.setData(software.bernie.geckolib.constant.DataTickets.TICK, e.getTick(e));
        state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, e);
        // Head yaw and pitch are negated before being handed to the model data.
        state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
                new software.bernie.geckolib.model.data.EntityModelData(seated, e.isBaby(), -netHeadYaw, -headPitchApplied));
        // handleAnimations poses the baked model's bones, so the walk below reads the animated
        // state for this delta.
        this.getGeoModel().addAdditionalStateData(e, this.getInstanceId(e), state::setData);
        this.getGeoModel().handleAnimations(e, this.getInstanceId(e), state, delta);
        // Lift the model slightly above the ground.
        poseStack.translate(0f, 0.01f, 0f);
        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> out = new java.util.LinkedHashMap<>();
        // Bone offsets taken from the pose stack are added to this interpolated position to give
        // world points.
        net.minecraft.world.phys.Vec3 renderOrigin = new net.minecraft.world.phys.Vec3(
                net.minecraft.util.Mth.lerp(delta, e.xOld, e.getX()),
                net.minecraft.util.Mth.lerp(delta, e.yOld, e.getY()),
                net.minecraft.util.Mth.lerp(delta, e.zOld, e.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, renderOrigin);
        // Non-finite frames are dropped rather than stored.
        if (modelFrame.finite()) out.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // A null requested set records every bone; a null hierarchy set prunes nothing, and
        // otherwise only bones inside it are visited.
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        java.util.Set<GeoBone> selectedHierarchy = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
        for (GeoBone child : model.topLevelBones()) {
            // The map is capped at 1024 entries, both here and inside the walker.
            if (out.size() >= 1024)
                break;
            geckoRendererWalk(poseStack, child, renderOrigin, out, 0, requested, selectedHierarchy);
        }
        return java.util.Map.copyOf(out);
    }

    /**
     * Applies GeckoLib's bone transform order to the shared stack: move to the bone, move to the
     * pivot, rotate, then scale. It records a frame and undoes the pivot move before recursing, so
     * each child composes onto its parent's transform. Depth above 128 stops the walk.
     */
    private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, net.minecraft.world.phys.Vec3 renderOrigin, java.util.Map<String, GeckoRendererBoneFrame> out, int depth, java.util.Set<String> requested, java.util.Set<?> selectedHierarchy) {
        if (out.size() >= 1024
                || depth > 128
                || selectedHierarchy != null && !selectedHierarchy.contains(bone)) {
            return;
        }
        // Push and pop in try/finally keep the stack balanced even when the child loop returns
        // early.
        poseStack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(poseStack, bone);
            RenderUtil.translateToPivotPoint(poseStack, bone);
            RenderUtil.rotateMatrixAroundBone(poseStack, bone);
            RenderUtil.scaleMatrixForBone(poseStack, bone);
            // Unrequested bones are still transformed and walked so their requested descendants
            // get correct frames.
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f matrix = poseStack.last().pose();
                // Transforming the origin and three unit points, then subtracting the origin,
                // gives axis vectors that carry rotation and scale. For example, an unrotated bone
                // at model scale 8 has an x axis of length 8.
                org.joml.Vector3f origin = matrix.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = matrix.transformPosition(new org.joml.Vector3f(1F, 0F, 0F));
                org.joml.Vector3f y = matrix.transformPosition(new org.joml.Vector3f(0F, 1F, 0F));
                org.joml.Vector3f z = matrix.transformPosition(new org.joml.Vector3f(0F, 0F, 1F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        renderOrigin.add(origin.x, origin.y, origin.z),
                        new net.minecraft.world.phys.Vec3(x.x - origin.x, x.y - origin.y, x.z - origin.z),
                        new net.minecraft.world.phys.Vec3(y.x - origin.x, y.y - origin.y, y.z - origin.z),
                        new net.minecraft.world.phys.Vec3(z.x - origin.x, z.y - origin.y, z.z - origin.z));
                if (frame.finite())
                    out.put(bone.getName(), frame);
            }
            RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (out.size() >= 1024)
                    return;
                geckoRendererWalk(poseStack, child, renderOrigin, out, depth + 1, requested, selectedHierarchy);
            }
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, TormentorInitialEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The outer capture is saved and cleared so this call starts without one; finally puts it
        // back even if rendering throws.
        AnimatedWorldMesh.Capture parentCapture = this.gpuCapture;
        this.gpuCapture = null;
        try {
            // A mesh is tried only on the first pass; alpha comes from the top byte, so 0x80FFFFFF
            // gives 128/255 ≈ 0.502.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = this.getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model, animatable, renderType, texture,
                        bufferSource, (colour >>> 24) / 255.0F);
                if (mesh != null)
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            // By now the superclass walk has sampled every bone into the capture, and it is
            // submitted once with the colour split into RGBA. The cast requires bufferSource to be
            // a BufferSource, otherwise it throws ClassCastException.
            if (this.gpuCapture != null) {
                this.gpuCapture.submit(renderType, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource,
                        packedLight, packedOverlay,
                        ((colour >> 16) & 0xFF) / 255.0F,
                        ((colour >> 8) & 0xFF) / 255.0F,
                        (colour & 0xFF) / 255.0F,
                        (colour >>> 24) / 255.0F);
            }
        } finally {
            this.gpuCapture = parentCapture;
        }
    }

    @Override
    public void renderCubesOfBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
    // While capturing, a bone is only sampled and writes no vertices.
    if (this.gpuCapture != null) { this.gpuCapture.sample(bone, poseStack); return; }
        // The Iris helper path runs only outside glow passes; a true result means the helper drew
        // the bone itself.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && net.lanvirel.client.renderer.CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity rawEntity) {
        // Other entity types get zero bounds.
        if (!(rawEntity instanceof TormentorInitialEntity e))
            return new double[3];
        double modelScale = 8.0 * e.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(e));
        double[] dimensions = ModelBoundsSupport.model(model);
        // All three axes use the same factor, 8 × preview scale × entity scale, so preview 1 with
        // entity scale 0.5 gives 4.
        return ModelBoundsSupport.scaled(dimensions, modelScale * e.getScale(), modelScale * e.getScale(), modelScale * e.getScale());
    }

    public void geckoGlowPass(net.minecraft.resources.ResourceLocation mask, Runnable draw) {
        // The previous mask is restored in finally, so nested glow passes unwind correctly and a
        // throwing draw does not leave the mask set.
        net.minecraft.resources.ResourceLocation prev = this.geckoGlowMask;
        try {
            this.geckoGlowMask = mask;
            draw.run();
        } finally {
            this.geckoGlowMask = prev;
        }
    }

    @Override
    public void render(TormentorInitialEntity entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        // The previous pair is saved and restored in finally so a nested render leaves the outer
        // values intact.
        org.joml.Matrix4f prevInverse = this.geckoGroundDrawInverse;
        net.minecraft.world.phys.Vec3 prevOrigin = this.geckoGroundDrawOrigin;
        try {
            if (net.lanvirel.client.renderer.AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse of the pose at render entry lets renderRecursively strip this outer
                // transform from each bone matrix.
                this.geckoGroundDrawInverse = new org.joml.Matrix4f(poseStack.last().pose()).invert();
                this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
                        net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                    .add(this.getRenderOffset(entity, partialTick));
            } else {
                this.geckoGroundDrawInverse = null;
                this.geckoGroundDrawOrigin = null;
            }
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            this.geckoGroundDrawInverse = prevInverse;
            this.geckoGroundDrawOrigin = prevOrigin;
        }
    }

    @Override
    public void renderRecursively(com.mojang.blaze3d.vertex.PoseStack poseStack, TormentorInitialEntity animatable, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.client.renderer.RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // A marker is drawn only on the first pass, only while debug drawing is on, and only for
        // bone names the helper asks for.
        if (!isReRender && this.geckoGroundDrawInverse != null && net.lanvirel.client.renderer.AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
            // A separate stack keeps the marker math from changing the stack the real render uses.
            com.mojang.blaze3d.vertex.PoseStack bonePose = new com.mojang.blaze3d.vertex.PoseStack();
            bonePose.mulPose(poseStack.last().pose());
            software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(bonePose, bone);
            software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(bonePose, bone);
            software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(bonePose, bone);
            software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(bonePose, bone);
            // Entry inverse times bone pose gives the bone pivot's position relative to the render
            // root; adding the saved origin turns it into world coordinates.
            org.joml.Vector3f p = new org.joml.Matrix4f(this.geckoGroundDrawInverse).mul(bonePose.last().pose()).transformPosition(new org.joml.Vector3f());
            net.minecraft.world.phys.Vec3 world = this.geckoGroundDrawOrigin.add(p.x, p.y, p.z);
            net.lanvirel.client.renderer.AnimationGroundSupport.debugDraw(animatable, bone.getName(), world.x, world.y, world.z, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.GeoCube cube, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // During a glow pass, cubes the mask hides are skipped entirely.
        if (this.geckoGlowMask != null && !net.lanvirel.client.renderer.GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        // The geometry helper may draw the cube itself; a true result skips GeckoLib's own cube
        // drawing.
        if (net.lanvirel.client.renderer.CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
