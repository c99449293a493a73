/*
 * Renders the Venus flytrap as a GeckoLib model, and also rebuilds its animated pose off-screen to
 * report per-bone world frames and model bounds. Several fields hold state only for the length of
 * one call: a GPU mesh capture, a glow-mask texture and a ground-debug matrix and origin. Each is
 * saved on entry and restored in a finally block, so nested or failing calls unwind to the
 * caller's values. While one of them is set, the cube and bone hooks change behaviour: they sample
 * bones into the capture, filter cubes by the glow mask, or draw debug markers at bone pivots.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.VenusFlytrapEntity;
import net.lanvirel.entity.model.VenusFlytrapModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VenusFlytrapRenderer extends GeoEntityRenderer<VenusFlytrapEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only during a first-pass actuallyRender that selected a mesh; while set,
     * renderCubesOfBone samples bones instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;

    /**
     * Set only inside geckoGlowPass; while non-null, renderCube drops cubes that are not visible
     * for this texture, and renderCubesOfBone skips the Iris bone path.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render entry; together with the next field, it turns a bone's
     * pose-space matrix into a world position for debug markers.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public VenusFlytrapRenderer(EntityRendererProvider.Context context) {
        super(context, new VenusFlytrapModel());
        // A radius of zero draws no ground shadow.
        this.shadowRadius = 0;
    }

    @Override
    public RenderType getRenderType(VenusFlytrapEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep GeckoLib's default render type.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        // Visible entities render with cutout and no face culling
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, VenusFlytrapEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        float previewScale = animatable.geckoPreviewScale();
        // Only the first pass applies the preview factor, and a factor of exactly 1 is skipped
        // because it would change nothing.
        if (!isReRender && previewScale != 1f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    // Keep the model upright when it dies — no tipping over
    @Override
    protected float getDeathMaxRotation(VenusFlytrapEntity animatable) {
        return 0.0F;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
        if (rawEntity instanceof VenusFlytrapEntity entity) {
            BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            PoseStack stack = new PoseStack();
            float visualScale = 1.0F * entity.geckoPreviewScale();
            // A NaN or infinite preview scale yields an empty map rather than frames full of
            // non-finite numbers.
            if (!Float.isFinite(visualScale)) return java.util.Map.of();
            stack.scale(visualScale, visualScale, visualScale);
            boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
            float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
            final float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
            float netHeadYaw = headYaw - bodyYaw;
            if (shouldSit && entity.getVehicle() instanceof LivingEntity seat) {
                bodyYaw = Mth.rotLerp(partialTick, seat.yBodyRotO, seat.yBodyRot);
                // Example: head 100°, seat body 0° wraps to 100, clamps to 85, so the body is 15.
                // Because 85² = 7225 > 2500 (|clamped| > 50), the body gains 17 to reach 32,
                // leaving a net head yaw of 68.
                float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
                bodyYaw = headYaw - clamped;
                if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
                netHeadYaw = headYaw - bodyYaw;
            }
            if (entity.getPose() == Pose.SLEEPING) {
                Direction bed = entity.getBedOrientation();
                if (bed != null) {
                    // A sleeper is shifted against the bed's step direction by its standing eye
                    // height minus 0.1.
                    float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                    stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
                }
            }
            float nativeScale = entity.getScale();
            stack.scale(nativeScale, nativeScale, nativeScale);
            applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            if (!shouldSit && entity.isAlive()) {
                // Sitting or dead entities keep zero limb values. Babies swing three times as
                // fast, and the amount is capped at 1.
                limbAmount = entity.walkAnimation.speed(partialTick);
                limbSwing = entity.walkAnimation.position(partialTick);
                if (entity.isBaby()) limbSwing *= 3.0F;
                limbAmount = Math.min(1.0F, limbAmount);
            }
            float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            Vec3 velocity = entity.getDeltaMovement();
            // The average of the absolute x and z velocity must reach the threshold; for example,
            // (0.02, 0, 0.04) gives 0.03. limbAmount must also be nonzero.
            boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
            software.bernie.geckolib.animation.AnimationState<VenusFlytrapEntity> state =
                    new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
            state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
            state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
                    new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
            // Lifts the frames 0.01 so they line up with the render pass.
            stack.translate(0.0F, 0.01F, 0.0F);
            java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
            // The stack holds only entity-relative transforms, so each frame is offset from this
            // interpolated position.
            Vec3 origin = new Vec3(
                    Mth.lerp(partialTick, entity.xOld, entity.getX()),
                    Mth.lerp(partialTick, entity.yOld, entity.getY()),
                    Mth.lerp(partialTick, entity.zOld, entity.getZ()));
            GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
            if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
            // The walk treats a null requested set as every bone and a null selected set as no
            // pruning.
            java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
            java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
            for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
                // The 1024 cap counts the model frame too, and it is checked again inside the
                // walk.
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
            }
            return java.util.Map.copyOf(result);
        }
        return java.util.Map.of();
    }

    /**
     * Mirrors GeckoLib's bone transform order: to bone, to pivot, rotate, scale. The frame is
     * recorded at the pivot, then the stack moves away from the pivot before the children.
     * Recursion stops at depth 128, at the cap, or at bones outside the selected set.
     */
    private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
        // Pushing and popping in a finally block keeps the caller's stack balanced across the
        // early return and any exception.
        stack.pushPose();
        try {
            software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
            software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
            software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
            software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                // Axes are images of unit points minus the image of the origin, so they carry
                // scale: a bone scaled by 2 gets axis vectors of length 2.
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, VenusFlytrapEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The outer capture is saved and cleared, so a nested render cannot sample into it; it is
        // restored in the finally block.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                // Alpha comes from the top byte of the ARGB colour; 0xFF gives 1.0.
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
                // The capture is marked translucent only when the type equals entityTranslucent
                // for this same texture.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // Submitted after super has visited every bone, so all samples are present. buffers
            // must be a BufferSource here. Example: 0xFF8040C0 unpacks to r≈0.502, g≈0.251,
            // b≈0.753, a=1.0.
            if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, com.mojang.blaze3d.vertex.VertexConsumer vertices, int light, int overlay, int color) {
        // While capturing, bones are sampled and no vertices are written.
        if (gpuCapture != null) { gpuCapture.sample(bone, stack); return; }
        // CubeGeometrySupport returns true when it drew the bone itself; otherwise GeckoLib's path
        // runs.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
        if (raw instanceof VenusFlytrapEntity entity) {
            double scale = 1.0 * entity.geckoPreviewScale();
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            // The model bounds are scaled by preview times native scale on all three axes; other
            // entities get a zero triple.
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
        }
        return new double[3];
    }

    /**
     * The mask is set only while draw runs and is restored even if draw throws, so nested passes
     * unwind correctly.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) { var previous = geckoGlowMask; try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = previous; } }

    @Override
    public void render(VenusFlytrapEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        var beforeInverse = geckoGroundDrawInverse; var beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The pose is copied before inverting, so the stack's own matrix is left
                // unchanged.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                // The render offset is included so markers match where the model is actually
                // drawn.
                geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
            } else { geckoGroundDrawInverse = null; geckoGroundDrawOrigin = null; }
            super.render(entity, yaw, partial, stack, buffers, light);
        } finally { geckoGroundDrawInverse = beforeInverse; geckoGroundDrawOrigin = beforeOrigin; }
    }

    @Override
    public void renderRecursively(PoseStack stack, VenusFlytrapEntity entity, software.bernie.geckolib.cache.object.GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack seeded with the current pose gets the bone transforms without
            // disturbing the real render stack.
            PoseStack diagnostic = new PoseStack(); diagnostic.mulPose(stack.last().pose());
            software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone); software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone); software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone); software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // The inverse entry pose times the bone pose gives the pivot relative to the entity's
            // render origin; adding the world origin then places the marker.
            org.joml.Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, cubes not visible for the mask texture are dropped.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        // CubeGeometrySupport gets the first chance to draw the cube; GeckoLib's renderer runs
        // only when it declines.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
