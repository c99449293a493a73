/*
 * Draws a GeckoLib entity at a fixed 2.4 scale and also serves its bone poses and model bounds to
 * other code without drawing anything. geckoRendererBones rebuilds the render transform on a fresh
 * PoseStack, runs the model's animations, then walks the bone tree to collect world-space frames
 * for the requested bones. During a normal draw, actuallyRender may install a GPU mesh capture
 * that renderCubesOfBone feeds instead of emitting cubes, and render may install ground-debug
 * matrices that renderRecursively reads to place bone markers. Each of the four fields holds state
 * for one call only and is restored in a finally block, so nested calls see the outer value again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.lanvirel.entity.model.ButterflyBewitcherGiantModel;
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

public class ButterflyBewitcherGiantRenderer extends GeoEntityRenderer<ButterflyBewitcherGiantEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside an actuallyRender call that selected a mesh; while set, bones are
     * sampled into it rather than drawn.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only inside geckoGlowPass; while set, renderCube drops cubes the mask reports invisible,
     * and renderCubesOfBone skips the CubeGeometrySupport bone path.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render entry, paired with the interpolated world origin below; render
     * sets both or clears both, and renderRecursively needs both to turn a bone matrix into a
     * world position.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public ButterflyBewitcherGiantRenderer(EntityRendererProvider.Context context) {
        super(context, new ButterflyBewitcherGiantModel());
        // A zero radius means no shadow is drawn under the entity.
        this.shadowRadius = 0f;
    }

    @Override
    public RenderType getRenderType(ButterflyBewitcherGiantEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource,
            float partialTick) {
        // Invisible entities keep the superclass choice; otherwise the type uses the entity's own
        // texture and ignores the texture argument.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, ButterflyBewitcherGiantEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Hidden again every frame, so these bones never contribute geometry.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));

        // The 2.4 here must match the 2.4 in geckoRendererBones and geckoRendererDefaultBounds, or
        // the reported frames and bounds drift from the drawn model.
        float scale = 2.4f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;

        // Preview scaling (skipped on re-render).
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale goes straight onto the pose stack and multiplies with the 2.4 model
        // scale.
        if (!isReRender && previewScale != 1.0f) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type yields an empty map.
        if (!(rawEntity instanceof ButterflyBewitcherGiantEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));

        PoseStack stack = new PoseStack();
        // For example, a preview scale of 0.5 gives 1.2; a NaN or infinite result returns an empty
        // map before the stack is used.
        float visualScale = 2.4f * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;

        // While riding a living vehicle, the body follows the vehicle's body yaw, and the head
        // offset is held within ±85 degrees; past 50 degrees (2500 is 50 squared) the body turns
        // 20% toward the head. With head 90 and vehicle body 0: clamped 85, body 5, then 5 + 17 =
        // 22, so netHeadYaw is 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted against the bed direction by its standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
                stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // The age in ticks and the body yaw passed here match what the draw path uses, so the
        // walked bones line up with the drawn ones.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

        float limbSwing = 0f, limbAmount = 0f;
        // Riding or dead entities keep both limb values at 0, which also forces moving to false
        // below.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            // Babies swing their limbs three times as fast.
            if (entity.isBaby())
                limbSwing *= 3f;
            limbAmount = Math.min(1f, limbAmount);
        }

        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // The mean horizontal speed must reach the threshold; for example, a velocity of x 0.03
        // and z 0.01 gives 0.02.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
        AnimationState<ButterflyBewitcherGiantEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are passed negated.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        // This poses the baked model's bones in place, so it must run before the walk below reads
        // their rotations.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);

        // Same small vertical offset the model is rendered with.
        stack.translate(0, 0.01f, 0);

        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The stack holds no world translation, so each frame's local position is added to this
        // interpolated entity position.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Restricts the walk to the branches that lead to requested bone names.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The total number of entries is capped at 1024, including the model frame.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // A null selection walks every bone; depth past 128 stops runaway nesting.
        if (result.size() >= 1024 || depth > 128
                || selected != null && !selected.contains(bone))
            return;
        stack.pushPose();
        try {
            // Same order as the GeckoLib draw path: move to the bone, to its pivot, rotate, then
            // scale, so the frame sits at the pivot.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f matrix = stack.last().pose();
                // The axes are differences from the transformed origin, so they carry rotation and
                // scale but no position; with only the 2.4 scale, x becomes (2.4, 0, 0).
                Vector3f p = matrix.transformPosition(new Vector3f());
                Vector3f x = matrix.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = matrix.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = matrix.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Children start from this bone's frame without its pivot offset, as in the draw path.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // Popping in finally keeps the stack balanced even when the child loop returns early
            // at the cap.
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, ButterflyBewitcherGiantEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The outer capture is saved so a nested call restores it on exit.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Only the first pass, and only when the mesh system is available and a render type is
            // given.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                // Alpha comes from the top byte of the ARGB colour: 0xFF gives 1.0 and 0x80 gives
                // about 0.502.
                var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // The capture is sampled during the super call via renderCubesOfBone, then submitted
            // once with the unpacked colour; the cast needs buffers to be a BufferSource.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        // With a capture active, this bone's transform is sampled and no vertices are written.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The custom bone path runs only with Iris entity buffers and no glow mask; if it returns
        // false, GeckoLib draws the bone.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Any other entity type gets a zero-filled array of length 3.
        if (!(raw instanceof ButterflyBewitcherGiantEntity entity))
            return new double[3];
        // Uses the same 2.4 times preview scale as the bone frames, then multiplies by the
        // entity's own scale on every axis.
        double scale = 2.4 * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    // Runs the draw with cubes filtered through the given glow mask texture.
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // The previous mask is restored in finally so nested glow passes unwind correctly.
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void render(ButterflyBewitcherGiantEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = this.geckoGroundDrawInverse;
        Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse of the entry pose later maps each bone matrix back to a position
                // relative to the entity, independent of the camera; a copy is taken because
                // invert changes the matrix in place.
                this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
                        Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
                        .add(getRenderOffset(entity, partial));
            } else {
                this.geckoGroundDrawInverse = null;
                this.geckoGroundDrawOrigin = null;
            }
            super.render(entity, yaw, partial, stack, buffers, light);
        } finally {
            this.geckoGroundDrawInverse = beforeInverse;
            this.geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack stack, ButterflyBewitcherGiantEntity entity, GeoBone bone, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // Markers are placed only on the first pass, only while ground debugging is active and
        // only for bones that debugDrawMarker selects.
        if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack keeps the bone transforms here from changing the stack the super
            // call uses.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // The stored inverse is copied because mul changes the matrix in place.
            Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // Cubes masked out during a glow pass are skipped before any drawing path.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        // A true result means CubeGeometrySupport drew the cube, so GeckoLib's own cube drawing is
        // skipped.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
