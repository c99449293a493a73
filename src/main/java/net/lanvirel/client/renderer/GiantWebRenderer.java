/*
 * Renders the giant web entity through GeckoLib at a fixed 1.7 scale with back-face culling off.
 * It also gives callers outside the render pass per-bone world-space frames and default bounds.
 * geckoRendererBones rebuilds the pose on its own PoseStack, repeating the body-yaw, sleeping,
 * scale and rotation steps of a render, and runs the model's animation handling. It then walks the
 * bone tree and records each bone's origin and axis vectors. During drawing, three instance fields
 * hold scoped state that render, actuallyRender and geckoGlowPass set, and each restores its field
 * in a finally block; renderCubesOfBone and renderCube read that state to sample, filter or take
 * over cube drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.GiantWebEntity;
import net.lanvirel.entity.model.GiantWebModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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

public class GiantWebRenderer extends GeoEntityRenderer<GiantWebEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    public GiantWebRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new GiantWebModel());
        // A zero radius gives the entity's shadow no size.
        this.shadowRadius = 0f;
    }

    @Override
    public RenderType getRenderType(GiantWebEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities fall back to GeckoLib's default render type, and visible ones use
        // cutout without culling so back faces of the model are drawn too; the texture is looked
        // up again rather than taken from the texture argument.
        if (animatable.isInvisible()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        } else {
            return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, GiantWebEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Bones named "hitbox" and "tag_name" are hidden before every render so they never show; a
        // model without such a bone is unaffected because getBone then returns an empty Optional.
        model.getBone("hitbox").ifPresent((bone) -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent((bone) -> bone.setHidden(true));
        // scaleHeight and scaleWidth are set before super.preRender, which uses them on the pose;
        // geckoRendererBones and geckoRendererDefaultBounds repeat the same 1.7 and must stay in
        // step with it.
        float scale = 1.7F;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale is applied only on a pass that is not a re-render, and only when it
        // differs from exactly 1.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Returns frames keyed by bone name, plus a model frame under
     * GeckoRendererSources.MODEL_FRAME, without drawing anything; a non-GiantWebEntity or a
     * non-finite scale yields an empty map. The pose starts from identity and the interpolated
     * world position is added back through origin, so positions come out in world coordinates. It
     * drives the model's animation handling for the entity's instance id, as a render does.
     */
    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(
            Entity rawEntity,
            float partialTick
    ) {
        if (!(rawEntity instanceof GiantWebEntity entity)) {
            return java.util.Map.of();
        }

        var sourceModel = getGeoModel()
                .getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();

        // Combines the fixed render scale with the preview scale, e.g. a preview scale of 0.5
        // gives 0.85; a NaN or infinite result stops here rather than producing non-finite frames.
        float scale = 1.7F * entity.geckoPreviewScale();
        if (!Float.isFinite(scale)) {
            return java.util.Map.of();
        }

        stack.scale(scale, scale, scale);

        boolean shouldSit = entity.isPassenger()
                && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(
                partialTick,
                entity.yBodyRotO,
                entity.yBodyRot
        );
        float headYaw = Mth.rotLerp(
                partialTick,
                entity.yHeadRotO,
                entity.yHeadRot
        );
        float netHeadYaw = headYaw - bodyYaw;

        // When riding a living vehicle, body yaw follows the vehicle and the head stays within 85
        // degrees of it. Example: head 100, vehicle body 0 gives clamped 85 and body 15; since 85
        // squared exceeds 2500, body gains 17 to reach 32, leaving net head yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(
                    partialTick,
                    vehicle.yBodyRotO,
                    vehicle.yBodyRot
            );
            float clamped = Mth.clamp(
                    Mth.wrapDegrees(headYaw - bodyYaw),
                    -85.0F,
                    85.0F
            );
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }

        // A sleeping entity with a bed direction is shifted against that direction by its standing
        // eye height minus 0.1.
        if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(
                        net.minecraft.world.entity.Pose.STANDING
                ) - 0.1F;
                stack.translate(
                        -bed.getStepX() * offset,
                        0.0F,
                        -bed.getStepZ() * offset
                );
            }
        }

        // The entity's own scale is applied on top of the 1.7 and preview scale, and is also
        // passed to applyRotations.
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(
                entity,
                stack,
                entity.tickCount + partialTick,
                bodyYaw,
                partialTick,
                nativeScale
        );

        // Limb values stay zero while sitting or dead; a baby's swing position is tripled and limb
        // amount is capped at 1.
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) {
                limbSwing *= 3.0F;
            }
            limbAmount = Math.min(1.0F, limbAmount);
        }

        float headPitch = Mth.lerp(
                partialTick,
                entity.xRotO,
                entity.getXRot()
        );
        Vec3 velocity = entity.getDeltaMovement();
        // Moving needs the mean of |x| and |z| velocity at or above the threshold, e.g. x 0.1 and
        // z 0 gives 0.05, and a nonzero limb amount, so a sitting or dead entity never counts as
        // moving.
        boolean moving = (float) (Math.abs(velocity.x)
                + Math.abs(velocity.z)) / 2.0F
                >= getMotionAnimThreshold(entity)
                && limbAmount != 0.0F;

        AnimationState<GiantWebEntity> state = new AnimationState<>(
                entity,
                limbSwing,
                limbAmount,
                partialTick,
                moving
        );
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are stored negated in the model data that the animation handling
        // reads.
        state.setData(
                DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(
                        shouldSit,
                        entity.isBaby(),
                        -netHeadYaw,
                        -headPitch
                )
        );
        // The extra state data is added before handleAnimations runs, so it is already present on
        // the state when animations are processed.
        getGeoModel().addAdditionalStateData(
                entity,
                getInstanceId(entity),
                state::setData
        );
        getGeoModel().handleAnimations(
                entity,
                getInstanceId(entity),
                state,
                partialTick
        );
        // This 0.01 upward shift comes after animation and before any frame is read, so it moves
        // the model frame and every bone frame.
        stack.translate(0.0F, 0.01F, 0.0F);

        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result =
                new java.util.LinkedHashMap<>();
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ())
        );
        GeckoRendererBoneFrame modelFrame =
                GeckoRendererSources.modelFrame(stack, origin);
        // Only finite frames are stored, both here and for each bone.
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }

        // requested limits which bones get a frame, and selected limits which bones are visited at
        // all; the walk treats null for either as no limit.
        java.util.Set<String> requested =
                GeckoRendererSources.requestedBones(rawEntity);
        java.util.Set<GeoBone> selected =
                GeckoRendererSources.selectedHierarchy(
                        sourceModel.topLevelBones(),
                        requested,
                        GeoBone::getName,
                        GeoBone::getChildBones
                );
        // The result is capped at 1024 entries across all roots.
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf returns an immutable map with unspecified iteration order, so callers do not
        // see the LinkedHashMap's insertion order.
        return java.util.Map.copyOf(result);
    }

    /**
     * Depth-first walk that applies each bone's GeckoLib transforms in render order (move to bone,
     * to pivot, rotate, scale), records a frame, then steps off the pivot before visiting
     * children. pushPose and popPose in try/finally keep the shared stack balanced even when a
     * child throws. Recursion stops at 1024 entries or beyond depth 128, and a bone outside
     * selected is skipped along with its whole subtree.
     */
    private static void geckoRendererWalk(
            PoseStack stack,
            GeoBone bone,
            Vec3 origin,
            java.util.Map<String, GeckoRendererBoneFrame> result,
            int depth,
            java.util.Set<String> requested,
            java.util.Set<?> selected
    ) {
        if (
                result.size() >= 1024
                        || depth > 128
                        || selected != null && !selected.contains(bone)
        ) {
            return;
        }
        stack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);

            if (requested == null || requested.contains(bone.getName())) {
                // Each axis is the image of a unit vector minus the image of the origin, so it
                // carries rotation and scale but not translation; e.g. under the 1.7 model scale
                // alone every axis has length 1.7.
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z)
                );
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }

            // Stepping off the pivot before recursing places children relative to this bone as
            // GeckoLib does; the popPose in finally discards all of it afterwards.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) {
                    break;
                }
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Inverse of the pose on entry to render, set only while ground debug drawing is on;
     * renderRecursively multiplies it with a bone's pose to get the bone's offset from that entry
     * pose.
     */
    private Matrix4f geckoGroundDrawInverse;

    /**
     * World position paired with the inverse: the interpolated entity position plus the render
     * offset.
     */
    private Vec3 geckoGroundDrawOrigin;

    /**
     * Texture of the running glow pass, or null outside one.
     */
    private ResourceLocation geckoGlowMask;

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertexConsumer, int light, int overlay, int color) {
        // While a capture is active the bone is only sampled from the current pose and nothing is
        // written to the consumer.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // Whole-bone drawing by CubeGeometrySupport is tried only when
        // AnimatedWorldMesh.usesIrisEntityBuffers() holds and no glow pass is running; a true
        // result skips the default per-cube path.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertexConsumer, light, overlay, color)) {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertexConsumer, light, overlay, color);
    }

    /**
     * Bounds are the baked model's bounds scaled evenly by 1.7 times preview scale times entity
     * scale, e.g. preview 1 and entity scale 2 gives 3.4 on each axis; any other entity gets a
     * zero-filled array of length 3.
     */
    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (raw instanceof GiantWebEntity entity) {
            double baseScale = 1.7 * entity.geckoPreviewScale();
            software.bernie.geckolib.cache.object.BakedGeoModel model =
                    getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(
                    ModelBoundsSupport.model(model),
                    baseScale * entity.getScale(),
                    baseScale * entity.getScale(),
                    baseScale * entity.getScale()
            );
        }
        return new double[3];
    }

    /**
     * Runs draw with the glow mask set, so renderCube drops cubes GlowMaskSupport reports as not
     * visible for it and renderCubesOfBone skips whole-bone drawing; the previous mask returns
     * even if draw throws, so passes can nest.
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
    public void render(GiantWebEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        // The ground-debug fields hold their values only for the duration of this call; an outer
        // call's values are put back afterwards.
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse of the entry pose and the world origin let renderRecursively turn
                // any bone's pose back into a world position.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partial, entity.xOld, entity.getX()),
                        Mth.lerp(partial, entity.yOld, entity.getY()),
                        Mth.lerp(partial, entity.zOld, entity.getZ())
                ).add(getRenderOffset(entity, partial));
            } else {
                // Clearing both fields turns off the marker check in renderRecursively.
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
    public void renderRecursively(PoseStack stack, GiantWebEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer consumer, boolean rerender, float partial, int light, int overlay, int colour) {
        // On the first pass, and only for bones debugDrawMarker accepts, a copy of the current
        // pose gets the bone's transforms as in the walk; multiplying by the stored inverse leaves
        // the bone pivot's offset from render's entry pose, which is added to the world origin for
        // the marker.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            Vector3f point = new Matrix4f(geckoGroundDrawInverse)
                    .mul(diagnostic.last().pose())
                    .transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, consumer, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int light, int overlay, int colour) {
        // In a glow pass, cubes not visible under the mask are dropped; otherwise
        // CubeGeometrySupport may draw the cube itself, and GeckoLib's default drawing runs only
        // when it returns false.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
        if (CubeGeometrySupport.render(cube, stack, buffer, light, overlay, colour)) {
            return;
        }
        super.renderCube(stack, cube, buffer, light, overlay, colour);
    }

    /**
     * Capture for the running actuallyRender call, or null; while it is set, renderCubesOfBone
     * samples bones into it instead of drawing.
     */
    private AnimatedWorldMesh.Capture gpuCapture;

    @Override
    public void actuallyRender(PoseStack stack, GiantWebEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer consumer, boolean rerender, float partial, int light, int overlay, int colour) {
        // An outer capture is cleared so this call starts without one, and is restored in finally.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // A capture is created only on the first pass when AnimatedWorldMesh is available, the
            // type is non-null and select returns a mesh; alpha is the colour's top byte, e.g.
            // 0x80 gives 128/255, about 0.50, and the capture is flagged translucent when type
            // equals entityTranslucent for this texture.
            if (!rerender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (colour >>> 24) / 255.0F);
                if (mesh != null) {
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
                }
            }
            super.actuallyRender(stack, entity, model, type, buffers, consumer, rerender, partial, light, overlay, colour);
            // After the base render has sampled the bones, the capture is submitted with the
            // colour split into channels; e.g. 0xFF336699 gives red 0.2, green 0.4, blue 0.6 and
            // alpha 1.
            if (gpuCapture != null) {
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        (colour >> 16 & 255) / 255.0F, (colour >> 8 & 255) / 255.0F, (colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
            }
        } finally {
            gpuCapture = previous;
        }
    }
}
