/*
 * Renders the spider lunger through GeckoLib at a fixed 4.2 scale times the entity's preview
 * scale, and gives other code per-bone world-space frames and default model bounds. Drawing runs
 * from render through actuallyRender and renderRecursively down to renderCubesOfBone and
 * renderCube. Three states are set for the length of one outer call and restored in finally
 * blocks, so nested calls get back the value they started with: the GPU mesh capture, the glow
 * mask, and the ground-debug matrix with its origin. A capture makes bones be sampled instead of
 * drawn, and a glow mask filters cubes. The bone-frame query builds its own pose stack and
 * animation state, apart from any render pass.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.SpiderLungerEntity;
import net.lanvirel.entity.layer.SpiderLungerLayer;
import net.lanvirel.entity.model.SpiderLungerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderLungerRenderer extends GeoEntityRenderer<SpiderLungerEntity> implements GeckoRendererBoneSource,
        GeckoRendererBoundsSource {
    /**
     * Capture for the current actuallyRender call; while non-null, renderCubesOfBone samples bones
     * into it instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Texture set only inside geckoGlowPass; while non-null, renderCube filters cubes against it
     * and the Iris bone path is skipped.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose matrix at entry to render when ground debug drawing is on, else null;
     * renderRecursively uses it to express bone positions relative to that entry pose.
     */
    private org.joml.Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset, paired with the inverse above to turn those
     * relative positions into world coordinates.
     */
    private Vec3 geckoGroundDrawOrigin;

    public SpiderLungerRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderLungerModel());
        this.shadowRadius = 0f;
        this.addRenderLayer(new SpiderLungerLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderLungerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities get the inherited choice; otherwise the texture comes from
        // getTextureLocation, not from the texture argument.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderLungerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // ifPresent makes a model without these bones render unchanged.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // Set on every call before super.preRender, so the inherited scaling uses 4.2 on both
        // axes.
        float scale = 4.2f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // Applied only on the first pass, because re-renders reuse the already scaled stack;
        // scaling again would compound, so 0.5 would become 0.25.
        if (!isReRender && previewScale != 1f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SpiderLungerEntity animatable) {
        return 0F;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(
            net.minecraft.world.entity.Entity rawEntity, float partialTick) {
        // Any other entity type gets an empty immutable map.
        if (!(rawEntity instanceof SpiderLungerEntity entity)) {
            return java.util.Map.of();
        }
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // Same scale as preRender; a NaN or infinite preview scale returns no frames before any
        // pose work.
        float visualScale = 4.2f * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale)) {
            return java.util.Map.of();
        }
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living entity, the body follows the vehicle, and the head offset is
        // wrapped and clamped to ±85°. Past 50° (2500 = 50²) the body turns a further fifth of the
        // offset. Example: head 100°, vehicle body 0° gives clamped 85, body 15, then 15 + 17 =
        // 32, net head yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
            net.minecraft.core.Direction bed = entity.getBedOrientation();
            if (bed != null) {
                // A sleeping entity is shifted opposite the bed direction by its standing eye
                // height minus 0.1.
                float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
                stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // Runs the overridden applyRotations below, so the entity's sampled visual yaw replaces
        // bodyYaw here as well.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick,
                nativeScale);

        float limbSwing = 0f;
        float limbAmount = 0f;
        // Limb values stay zero while riding or dead; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3f;
            limbAmount = Math.min(1f, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
        // Moving needs the mean of |vx| and |vz| to reach the threshold and a nonzero limb amount;
        // for example vx 0.1 and vz 0 give 0.05.
        boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f
                >= getMotionAnimThreshold(entity)) && limbAmount != 0f;
        AnimationState<SpiderLungerEntity> state =
                new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(),
                -netHeadYaw, -headPitch));
        // The animation is applied to the baked model's bones, and the walk below then reads those
        // bone transforms.
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        // A 0.01 lift applied after animation affects the model frame and every bone frame.
        stack.translate(0, 0.01f, 0);

        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
        // Frames are this interpolated world position plus offsets from the local stack.
        net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // The model frame is stored only when all its components are finite.
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Walks the requested bones and, when the helper returns a set, the bones it selects.
        java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Caps the result at 1024 entries, the same limit the walk checks.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Returns an unmodifiable copy.
        return java.util.Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone,
                                          net.minecraft.world.phys.Vec3 origin,
                                          java.util.Map<String, GeckoRendererBoneFrame> result,
                                          int depth, java.util.Set<String> requested,
                                          java.util.Set<?> selected) {
        // Stops at 1024 entries, below depth 128, or on a bone outside a non-null selected set,
        // which prunes that whole subtree.
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone)) {
            return;
        }
        // The pop in finally keeps the caller's stack balanced on early return inside the loop or
        // on an exception.
        stack.pushPose();
        try {
            // Same transform order GeckoLib uses for a bone; the frame is read while the pivot
            // translation is still applied.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            // A null requested set records every visited bone.
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f m = stack.last().pose();
                // The axes are differences of transformed unit points, so they carry scale as well
                // as rotation; at scale 4.2 each axis has length 4.2 times the bone's own scale.
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x, p.y, p.z),
                        new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Undoes the pivot before the children, whose translations are relative to the parent
            // without its pivot.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    private float ultimateVisualYaw(SpiderLungerEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderLungerEntity entity, PoseStack stack, float age, float bodyYaw,
                                  float partialTick, float nativeScale) {
        // Passes the entity's sampled visual yaw in place of the body yaw to the inherited
        // rotation.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw),
                partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderLungerEntity entity, BakedGeoModel model,
                               RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
                               boolean reRender, float partial, int light, int overlay, int color) {
        // The previous capture is saved and cleared, so a re-render or nested call never samples
        // into an outer capture; finally restores it.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Only a first pass with a non-null type and an available mesh system tries a capture;
            // alpha comes from the top byte, so 0xFF gives 1.0.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                net.minecraft.resources.ResourceLocation texture = getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model, entity, type, texture, buffers, (color >>> 24) / 255.0f);
                // The capture is marked translucent only when the type equals entityTranslucent
                // for this texture.
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(
                            mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(
                    stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // Submitted after the bones were sampled by super.actuallyRender. Colour 0xFF336699
            // gives r 0.2, g 0.4, b 0.6, a 1.0. Buffers must be a BufferSource here or the cast
            // throws.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f,
                        (color & 0xFF) / 255.0f, (color >>> 24) / 255.0f);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
                                  int light, int overlay, int color) {
        // While a GPU mesh capture is active, bones are only sampled, not drawn
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The Iris geometry path runs only when no glow mask is set, and the default drawing is
        // skipped when it reports the bone handled.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
        if (raw instanceof SpiderLungerEntity entity) {
            // With preview scale 1 and entity scale 1, the bounds are scaled by 4.2 on each axis;
            // other entities get an array of three zeros.
            double sourceScale = 4.2 * entity.geckoPreviewScale();
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(
                    ModelBoundsSupport.model(model),
                    sourceScale * entity.getScale(),
                    sourceScale * entity.getScale(),
                    sourceScale * entity.getScale());
        }
        return new double[3];
    }

    /**
     * Sets the mask only while draw runs and restores the previous one even if draw throws, so
     * nested passes unwind correctly.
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
    public void render(SpiderLungerEntity entity, float yaw, float partial, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        // Previous values are restored in finally, so a nested render cannot leave its debug state
        // behind.
        org.joml.Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // Copied before inverting because Matrix4f.invert changes the matrix in place, and
                // the live stack matrix must stay untouched.
                geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partial, entity.xOld, entity.getX()),
                        Mth.lerp(partial, entity.yOld, entity.getY()),
                        Mth.lerp(partial, entity.zOld, entity.getZ()))
                        .add(getRenderOffset(entity, partial));
            } else {
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            super.render(entity, yaw, partial, stack, buffers, light);
        } finally {
            geckoGroundDrawInverse = beforeInverse;
            geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack stack, SpiderLungerEntity entity, GeoBone bone,
                                  RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
                                  boolean rerender, float partial, int light, int overlay, int colour) {
        // Only a first pass with debug drawing on and a marker wanted for this bone does this
        // work.
        if (!rerender && geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(
                entity, bone.getName())) {
            // A separate stack seeded with the current matrix, so the bone transforms here do not
            // disturb the real stack that super uses next.
            com.mojang.blaze3d.vertex.PoseStack diagnostic = new com.mojang.blaze3d.vertex.PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // The entry-pose inverse times the bone matrix gives the bone's pivot position
            // relative to the render entry pose; adding the origin gives a world point.
            org.joml.Vector3f point = new org.joml.Matrix4f(geckoGroundDrawInverse)
                    .mul(diagnostic.last().pose())
                    .transformPosition(new org.joml.Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(
                    entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(
                stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices,
                           int light, int overlay, int color) {
        // Under a glow mask, cubes that GlowMaskSupport reports not visible are dropped.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // Falls back to GeckoLib's cube drawing only when CubeGeometrySupport did not handle the
        // cube.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
