/*
 * Renders the larvae summon with GeckoLib at a fixed 0.45 scale and a cutout texture, and can also
 * work out bone world frames without drawing anything. render, actuallyRender and geckoGlowPass
 * each set a per-call field, run the parent or callback, and restore the old value in finally, so
 * nested or repeated calls never see stale state. renderRecursively, renderCubesOfBone and
 * renderCube read those fields to pick a path for each bone or cube: debug ground markers, a
 * captured GPU mesh, glow-mask filtering, the cube-geometry helper, or the default path.
 * geckoRendererBones replays the render transform chain on a fresh PoseStack to build named bone
 * frames for other systems.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.lanvirel.entity.layer.SpiderMothSummonLarvaeLayer;
import net.lanvirel.entity.model.SpiderMothSummonLarvaeModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpiderMothSummonLarvaeRenderer extends GeoEntityRenderer<SpiderMothSummonLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bone poses into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only while geckoGlowPass runs its callback; while non-null, renderCube drops cubes the
     * mask hides and renderCubesOfBone skips the Iris bone path.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;
    /**
     * Inverse of the entity-root pose, captured in render when ground debug drawing is on;
     * renderRecursively uses it to turn bone pivots back into entity-local offsets.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated world position plus render offset at the same moment, added to those offsets to
     * get world coordinates.
     */
    private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;
    public SpiderMothSummonLarvaeRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderMothSummonLarvaeModel());
        this.shadowRadius = 0.6f;
        this.addRenderLayer(new SpiderMothSummonLarvaeLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderMothSummonLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the parent's render type; visible ones use cutout with no
        // back-face culling, built from getTextureLocation rather than the texture argument.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderMothSummonLarvaeEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // These helper bones are hidden before every draw so they never show in the rendered
        // model.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        float scale = 0.45f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale is applied only on the first pass, not on re-renders, and is skipped
        // when it is 1 because it would change nothing.
        if (!isReRender && previewScale != 1.0f) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SpiderMothSummonLarvaeEntity animatable) {
        // A zero maximum means the death animation adds no tip-over roll.
        return 0.0f;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderMothSummonLarvaeEntity entity)) return java.util.Map.of();
        software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
        // Matches the 0.45 draw scale times the preview scale; a NaN or infinite result returns an
        // empty map instead of frames built from bad numbers.
        float visualScale = 0.45f * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale)) return java.util.Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // Mirrors seated head tracking: the body follows the vehicle and the head may lead by at
        // most 85°. Example: head 100°, vehicle body 0° gives a clamp of 85 and a body of 15;
        // since 85² > 2500 (beyond 50°), the body turns 17 more to 32, so netHeadYaw is 68.
        if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
            bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85.0f, 85.0f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0f) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted against the bed direction by its standing eye height less
        // 0.1, so bones line up with the drawn sleeping pose.
        if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
            net.minecraft.core.Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
                stack.translate(-bed.getStepX() * offset, 0.0f, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // Goes through the override below, so the sampled visual yaw replaces the body yaw here
        // too.
        this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0f;
        float limbAmount = 0.0f;
        // Limb motion counts only when the entity is not seated and is alive; babies swing three
        // times faster and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) limbSwing *= 3.0f;
            limbAmount = Math.min(1.0f, limbAmount);
        }
        float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
        // Moving needs the mean of |x| and |z| velocity to reach the motion threshold and a
        // non-zero limb amount, so a seated or dead entity never counts as moving.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
        software.bernie.geckolib.animation.AnimationState<SpiderMothSummonLarvaeEntity> state = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
        state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
        // Yaw and pitch are passed negated, in the form EntityModelData stores them.
        state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        // Running the animation handlers here poses the baked model's bones for this frame before
        // the walk reads their transforms.
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
        // A small upward lift applied to every frame recorded after this point.
        stack.translate(0.0f, 0.01f, 0.0f);
        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
        // Interpolated position; each frame adds its model-space offset to this origin.
        net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // The root model frame is stored first, and only when every component is finite.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // When bones are requested, only the hierarchy holding them is walked, so unrelated
        // branches cost nothing.
        var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
        for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
            // Hard cap of 1024 entries; the walk checks the same limit before each bone and each
            // child.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // The caller gets an immutable copy.
        return java.util.Map.copyOf(result);
    }

    /**
     * Applies the bone transforms in the order the renderer uses and records a frame whose axes
     * are the transformed unit vectors minus the transformed origin, so bone scale stays in their
     * length. A null selected walks every bone, a null requested records every bone, and depth
     * past 128 stops a branch.
     */
    private static void geckoRendererWalk(
        com.mojang.blaze3d.vertex.PoseStack stack,
        software.bernie.geckolib.cache.object.GeoBone bone,
        net.minecraft.world.phys.Vec3 origin,
        java.util.Map<String, GeckoRendererBoneFrame> result,
        int depth,
        java.util.Set<String> requested,
        java.util.Set<?> selected
    ) {
        if (result.size() >= 1024 || depth > 128) return;
        if (selected != null && !selected.contains(bone)) return;
        // Pop in finally keeps the stack balanced even when the child loop returns early at the
        // size cap.
        stack.pushPose();
        try {
            software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
            software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
            software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
            software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f m = stack.last().pose();
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                    origin.add(p.x, p.y, p.z),
                    new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                    new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                    new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z)
                );
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Children start from the parent's frame with its pivot offset removed, as in the
            // normal recursive render.
            software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Returns the entity's sampled visual yaw for this partial tick, given the vanilla body yaw as
     * input.
     */
    private float ultimateVisualYaw(SpiderMothSummonLarvaeEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderMothSummonLarvaeEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
        // Every rotation pass, drawing and bone sampling alike, uses the visual yaw instead of the
        // plain body yaw.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderMothSummonLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The outer capture is cleared and restored in finally, so a re-render or nested call
        // never submits into another pass's mesh.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Mesh capture is tried only on the first pass; the top byte of color, shifted
            // unsigned, gives alpha from 0 to 1.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                net.minecraft.resources.ResourceLocation texture = getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
                // The capture is flagged translucent only when the type is exactly
                // entityTranslucent for this texture.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // Once the parent walk has sampled every bone, the mesh is submitted with color split
            // into 0–1 channels; buffers must be a BufferSource for the cast to succeed.
            if (gpuCapture != null) gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xff) / 255.0F, ((color >> 8) & 0xff) / 255.0F, (color & 0xff) / 255.0F, (color >>> 24) / 255.0F);
        } finally {
            gpuCapture = previous;
        }
    }
    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        // While a capture is active, no vertices are written; the bone pose is only recorded.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // With Iris entity buffers and no glow pass, the helper may draw the whole bone itself; if
        // it returns false, the per-cube parent path runs.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
        // Model bounds are scaled on all three axes by 0.45 × preview scale × entity scale; any
        // other entity gets an all-zero array.
        if (raw instanceof SpiderMothSummonLarvaeEntity entity) {
            double scale = 0.450 * entity.geckoPreviewScale();
            software.bernie.geckolib.cache.object.BakedGeoModel model =
                    this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
                    scale * entity.getScale(), scale * entity.getScale());
        }
        return new double[3];
    }

    /**
     * Sets the mask only while draw runs and restores the previous one even if draw throws, so
     * nested glow passes unwind in order.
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
    public void render(SpiderMothSummonLarvaeEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        net.minecraft.world.phys.Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            // Captured only when debug drawing is on; otherwise the fields are nulled so
            // renderRecursively skips marker work.
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
    public void renderRecursively(PoseStack stack, SpiderMothSummonLarvaeEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // For marker bones on the first pass, the current pose plus the bone transform is
        // multiplied by the root inverse, giving the pivot in entity-local space, which is then
        // added to the world origin.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone);
            software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone);
            software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
            org.joml.Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
            net.minecraft.world.phys.Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, cubes the mask hides are skipped; the rest go to the geometry helper
        // and fall back to the parent when it returns false.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }

}
