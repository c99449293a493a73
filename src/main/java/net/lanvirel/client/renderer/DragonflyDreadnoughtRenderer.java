/*
 * Draws the dreadnought as a GeckoLib model scaled six times the entity's preview scale, and
 * replays the same pose off-screen to report world-space bone frames and default bounds. During
 * actuallyRender a non-null gpuCapture turns bone drawing into sampling, and the capture is
 * submitted afterwards. While geckoGlowPass runs, geckoGlowMask filters cubes and switches off the
 * alternate bone path. The ground-debug inverse matrix and origin set in render let
 * renderRecursively map bones back to world coordinates. Each of these fields is saved and
 * restored in a finally block, so a nested call leaves its caller's value intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.lanvirel.entity.model.DragonflyDreadnoughtModel;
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

public class DragonflyDreadnoughtRenderer extends GeoEntityRenderer<DragonflyDreadnoughtEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender after a mesh was selected; renderCubesOfBone checks it
     * to sample bones instead of drawing them.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Mask texture used by renderCube to filter cubes; it is non-null only while geckoGlowPass is
     * running draw.
     */
    private ResourceLocation geckoGlowMask;
    public DragonflyDreadnoughtRenderer(EntityRendererProvider.Context context) {
        super(context, new DragonflyDreadnoughtModel());
        // The shadow stays small even though preRender scales the model by six.
        this.shadowRadius = 0.1f;
    }

    @Override
    public RenderType getRenderType(DragonflyDreadnoughtEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the parent's render type; all others use the translucent entity
        // type so texture alpha blends.
        if (animatable.isInvisible()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }

        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, DragonflyDreadnoughtEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        // Both helper bones are hidden on every pass, so they are never drawn.
        model.getBone("hitbox").ifPresent(v -> v.setHidden(true));
        model.getBone("tag_name").ifPresent(v -> v.setHidden(true));
        // geckoRendererBones and geckoRendererDefaultBounds repeat this factor of 6 by hand, so a
        // change here must be made there too.
        float scale = 6f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // Only a pass that is not a re-render multiplies in the preview scale, and a scale of
        // exactly 1 skips the multiply.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(DragonflyDreadnoughtEntity animatable) {
        // A zero maximum keeps the model from tipping over while dying.
        return 0f;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Rebuilds the render transform chain on a fresh stack without drawing: scale, sleep
        // offset, entity scale, rotations and animation, then per-bone transforms. Other entity
        // types get an empty map.
        if (!(rawEntity instanceof DragonflyDreadnoughtEntity entity)) return Map.of();

        BakedGeoModel sourceModel = getGeoModel().getBakedModel(
                getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 6f * entity.geckoPreviewScale();
        // A NaN or infinite scale would spoil every matrix, so nothing is reported.
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.scale(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, the body follows the vehicle and the head stays within 85
        // degrees of it. Past 50 degrees (2500 is 50 squared) the body is nudged a fifth of the
        // way toward the head. Example: head 120 and vehicle body 0 give clamped 85 and body 35,
        // then 35 + 17 = 52, so netHeadYaw is 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                // The sleeping body is shifted against the bed direction by the standing eye
                // height minus 0.1.
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw,
                partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb values stay zero while riding or dead; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) {
                limbSwing *= 3.0F;
            }
            limbAmount = Math.min(1.0F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Needs an average horizontal speed at or above the threshold and a nonzero limb amount,
        // so a rider never counts as moving.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity)
                && limbAmount != 0.0F;
        AnimationState<DragonflyDreadnoughtEntity> state = new AnimationState<>(entity,
                limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        // Animations run before the walk so that the bone rotations it reads match this partial
        // tick.
        getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
        // The small lift comes before any frame is read, so the model frame and every bone frame
        // include it.
        stack.translate(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Interpolated entity position; all reported positions are this origin plus stack offsets.
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Non-finite frames are dropped rather than stored.
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The walk skips any bone outside this set, so only branches inside it are entered.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The same 1024-entry cap is checked at each level to stop early.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    // Collects world-space frames for the requested bones, capped at 1024 entries and depth 128.
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
            Set<?> selected) {
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone)) return;
        // Pushing and popping in try/finally keeps the shared stack balanced even if a transform
        // throws, so each sibling starts from its parent's pose.
        stack.pushPose();
        try {
            // Same transform order as the diagnostic in renderRecursively.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            // A null requested set reports every bone that is visited.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // Transforming the origin and three unit points, then subtracting the origin,
                // gives axes that include rotation and scale; a bone under a total scale of 6 gets
                // axis vectors of length 6.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }
            // The pivot offset is undone before recursing, so children start from the bone's own
            // position.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    private float ultimateVisualYaw(DragonflyDreadnoughtEntity entity, float pt, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(pt, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(DragonflyDreadnoughtEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
        // The entity's sampled visual yaw replaces body yaw. geckoRendererBones also calls this
        // override, so reported frames follow the same yaw.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack stack, DragonflyDreadnoughtEntity entity, BakedGeoModel model,
            RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
            boolean reRender, float partial, int light, int overlay, int color) {
        // The outer capture is restored in finally, so a nested render cannot leave its capture
        // behind.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        try {
            // Capture is tried only on a first pass with a known type; alpha is the top colour
            // byte over 255, so 0x80 gives about 0.5.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = this.getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
                if (mesh != null) {
                    this.gpuCapture = new AnimatedWorldMesh.Capture(
                            mesh, type == RenderType.entityTranslucent(texture));
                }
            }
            // super draws bones through renderCubesOfBone, which samples into gpuCapture instead
            // of drawing when it is set.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender,
                    partial, light, overlay, color);
            if (this.gpuCapture != null) {
                // Colour is unpacked as ARGB (red bits 16–23, green 8–15, blue 0–7, alpha the top
                // byte); 0xFF00FF00 gives 0, 1, 0 and 1.
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers,
                        light, overlay, ((color >> 16) & 0xff) / 255.0F,
                        ((color >> 8) & 0xff) / 255.0F, (color & 0xff) / 255.0F,
                        (color >>> 24) / 255.0F);
            }
        } finally {
            this.gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
            int light, int overlay, int color) {
        // While a GPU mesh capture is active, bones are only sampled instead of drawn.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // The alternate bone path is used only outside a glow pass and only when it reports
        // handling the bone; otherwise GeckoLib draws it cube by cube.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get three zeros.
        if (!(raw instanceof DragonflyDreadnoughtEntity entity)) return new double[3];
        double scale = 6 * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // Same factor of 6 as preRender, times the entity's own scale, on all three axes.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Runs draw with the mask set, so renderCube skips cubes hidden in that mask, and restores the
     * previous mask even if draw throws.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    /**
     * Inverse of the pose at render entry; with the origin below, both are non-null only while
     * ground debug drawing is enabled for the entity.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    @Override
    public void render(DragonflyDreadnoughtEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = this.geckoGroundDrawInverse;
        Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // Inverting the entry pose lets later bone matrices be expressed relative to it,
                // so adding the origin yields world coordinates.
                this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                this.geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partial, entity.xOld, entity.getX()),
                        Mth.lerp(partial, entity.yOld, entity.getY()),
                        Mth.lerp(partial, entity.zOld, entity.getZ()))
                        .add(this.getRenderOffset(entity, partial));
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
    public void renderRecursively(PoseStack stack, DragonflyDreadnoughtEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // Markers are drawn only on a first pass, only while debug state exists, and only for
        // bones the helper selects.
        if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // The inverse times the bone pose cancels the entry pose, leaving the bone's offset
            // from the entity origin.
            Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // Within a glow pass, cubes not visible in the mask are skipped entirely.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        // The geometry helper goes first; a true result means it drew the cube, so GeckoLib does
        // not draw it again.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
