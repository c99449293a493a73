/*
 * Renders the stick bug through GeckoLib at a fixed doubled scale, and also reports per-bone
 * world-space frames and default bounds to other systems. geckoRendererBones replays body yaw, the
 * sleeping offset, scaling and animation state on a fresh PoseStack, then walks the bone tree and
 * turns each requested bone's matrix into an origin plus three axis vectors. While drawing, four
 * fields hold per-call state: gpuCapture sends bone cubes into a captured mesh, geckoGlowMask
 * filters cubes during a glow pass, and the ground-draw inverse and origin let renderRecursively
 * place debug markers. Each field is saved before the call that sets it and restored in a finally
 * block, so a nested render sees the outer value again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.StickBugEntity;
import net.lanvirel.entity.model.StickBugModel;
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

public class StickBugRenderer extends GeoEntityRenderer<StickBugEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender; while set, renderCubesOfBone samples bones into the
     * capture instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;

    /**
     * Set only inside geckoGlowPass; while set, renderCube drops cubes that GlowMaskSupport
     * reports as not visible, and the Iris cube path is skipped.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at the start of render, kept only while ground debug drawing is enabled;
     * multiplying it by a bone's pose gives that bone's position relative to the render start.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public StickBugRenderer(EntityRendererProvider.Context context) {
        super(context, new StickBugModel());
        // A zero radius turns off the entity shadow.
        this.shadowRadius = 0f;
    }

    /**
     * Visible stick bugs use the entity-cutout no-cull render type; invisible ones
     * fall back to the default GeckoLib render type.
     */
    @Override
    public RenderType getRenderType(StickBugEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, StickBugEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Helper bones are hidden again on every pass, so they never draw.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // This 2.0 is repeated in geckoRendererBones and geckoRendererDefaultBounds; change all
        // three together or the bone frames and bounds drift from the drawn model.
        float scale = 2.0f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // Re-render passes skip this, so the preview scale is applied only once per draw.
        if (!isReRender && previewScale != 1.0f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type gets an empty map.
        if (!(rawEntity instanceof StickBugEntity entity)) return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 2.0f * entity.geckoPreviewScale();
        // A NaN or infinite preview scale returns an empty map rather than frames built from
        // non-finite numbers.
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean sit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, body yaw follows the vehicle and the head may turn at most
        // 85 degrees from it. Past 50 degrees (delta squared above 2500) the body turns a further
        // fifth of the delta toward the head. Example: head 100, vehicle 0 gives delta 85, body 15
        // + 17 = 32, net head yaw 68.
        if (sit && entity.getVehicle() instanceof LivingEntity living) {
            bodyYaw = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
            float delta = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - delta;
            if (delta * delta > 2500f) bodyYaw += delta * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeper is shifted against the bed direction by its standing eye height minus 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
                stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
            }
        }
        float nativeVisualScale = entity.getScale();
        stack.scale(nativeVisualScale, nativeVisualScale, nativeVisualScale);
        // The bob argument is the tick count plus the partial tick; the native scale is applied
        // before these rotations.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeVisualScale);
        float limbSwing = 0f;
        float limbAmount = 0f;
        // Limbs stay still while sitting or dead. Babies swing three times as fast, and the swing
        // amount is capped at 1.
        if (!sit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) limbSwing *= 3f;
            limbAmount = Math.min(1f, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Counts as moving when the mean of the absolute x and z velocity reaches the threshold
        // and limbs are moving. Example: x 0.1, z 0 gives 0.05.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
        AnimationState<StickBugEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are negated before they go into the model data.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(sit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        // handleAnimations runs after all state data is set, because it poses the baked bones that
        // the walk below reads.
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
        stack.translate(0.0f, 0.01f, 0.0f);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // The whole-model frame is kept under its own key, and only when finite.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // A null requested set means every bone. The selected set limits the walk to branches that
        // lead to requested bones.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The map is capped at 1024 entries.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // The returned map is immutable, and Map.copyOf does not keep the LinkedHashMap's
        // insertion order.
        return Map.copyOf(result);
    }

    /**
     * Recursive pre-order walk that stops at 1024 entries, past depth 128, or at bones outside the
     * selected set when that set is non-null.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
        stack.pushPose();
        try {
            // The bone's transform is applied in translate, pivot, rotate, scale order. The matrix
            // is read before leaving the pivot, so each frame sits at the bone's pivot.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // Each axis is a transformed unit point minus the transformed origin, so axis
                // lengths carry the bone's accumulated scale.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Translating away from the pivot before recursing gives children their parent's
            // un-pivoted frame.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // popPose in finally keeps the stack balanced on an early return or an exception.
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, StickBugEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The outer capture is saved and restored in finally, so a nested call cannot leave its
        // own capture behind.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // A capture is attempted only on the first pass, when AnimatedWorldMesh is available
            // and a render type exists.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = this.getTextureLocation(entity);
                // Alpha is the top byte of the ARGB colour, for example 0xFF gives 1.0.
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
                // The translucent flag is set only when the type equals entityTranslucent for this
                // entity's texture.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            if (gpuCapture != null) {
                // Submitted after super.actuallyRender so every bone has been sampled first.
                // Example colour 0xFF80FF00 gives red about 0.5, green 1.0, blue 0 and alpha 1.0.
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f);
            }
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        // During a capture no vertices are written for the bone.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The Iris bone path is used only outside a glow pass, and it falls back to GeckoLib when
        // CubeGeometrySupport returns false.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Any other entity gets three zeros.
        if (!(raw instanceof StickBugEntity entity)) return new double[3];
        double scale = 2.0 * entity.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Scaled uniformly by 2 times the preview scale times the entity's own scale, the same
        // factors geckoRendererBones uses.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Sets the glow mask only for the duration of draw and restores the previous value afterward,
     * so nested passes unwind correctly.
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
    public void render(StickBugEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The pose is copied before it is inverted, because invert changes the matrix in
                // place. It is taken before super.render adds its own transforms.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                // The origin is the interpolated position plus the render offset, matching where
                // this pose stack starts.
                geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
    public void renderRecursively(PoseStack stack, StickBugEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // Runs only on the first pass, while ground debug data is set, and for bones marked for
        // debug drawing.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack is used so the marker math leaves the real render stack untouched.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // The inverse is copied because mul changes its receiver. The product maps the bone
            // pivot back into render-start space, and that point is then added to the world
            // origin.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, hidden cubes are skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        // A true result means CubeGeometrySupport already emitted the cube.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
