/*
 * Draws a GeckoLib spider display entity at 3.3 times its preview scale, and also reports
 * world-space bone frames and default bounds through two renderer-source interfaces. Three kinds
 * of per-render state (GPU capture, glow mask, ground-debug matrix and origin) are set around a
 * super call and restored in a finally block, so a nested pass sees its own values and the outer
 * pass gets its values back. While a capture is active, bone cubes are sampled into an
 * AnimatedWorldMesh instead of being written to the vertex buffer. geckoRendererBones replays the
 * animation outside a frame to read bone positions.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.lanvirel.entity.layer.SpiderRecluseDisplayLayer;
import net.lanvirel.entity.model.SpiderRecluseDisplayModel;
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

public class SpiderRecluseDisplayRenderer extends GeoEntityRenderer<SpiderRecluseDisplayEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Set only inside actuallyRender when a mesh was selected; while it is set, renderCubesOfBone
     * hands each bone to it and emits no vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only while geckoGlowPass runs its draw callback; while it is non-null, renderCube drops
     * cubes not visible for this texture and renderCubesOfBone skips the Iris bone path.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render entry, present only when ground debug drawing is on for the
     * entity; renderRecursively uses it to turn a bone pose back into an offset from that entry
     * pose.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * World position the offsets from geckoGroundDrawInverse are added to: the interpolated entity
     * position plus the render offset.
     */
    private Vec3 geckoGroundDrawOrigin;

    public SpiderRecluseDisplayRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderRecluseDisplayModel());
        // A radius of zero means no shadow is drawn.
        this.shadowRadius = 0f;
        this.addRenderLayer(new SpiderRecluseDisplayLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderRecluseDisplayEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // An invisible entity keeps GeckoLib's choice; otherwise the translucent type lets texture
        // and colour alpha blend.
        if (animatable.isInvisible()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderRecluseDisplayEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Hidden on every pass so these helper bones never draw.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        float scale = 3.3F;
        // super.preRender reads scaleWidth and scaleHeight and applies them, so the base 3.3
        // factor comes from there.
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // The preview factor is applied only on the primary pass, and the value 1.0 is skipped
        // because it would change nothing.
        if (!isReRender && previewScale != 1.0f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SpiderRecluseDisplayEntity animatable) {
        // Zero removes the death tilt, so the entity does not tip over when it dies.
        return 0.0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderRecluseDisplayEntity entity)) return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // Must match the 3.3 times preview scale used for drawing, or the frames would not line up
        // with the visible model; a NaN or infinite product returns an empty map.
        float visualScale = 3.3F * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, the body follows the vehicle and the head is clamped to
        // within 85 degrees of it. For example, head 120 and vehicle 0 clamp to 85, giving body
        // 35; since 85 squared is 7225, which is over 2500, the body gains 17 to reach 52, so the
        // net head yaw is 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                // A sleeping entity is shifted against the bed direction by its standing eye
                // height minus 0.1.
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb motion is read only for entities that are alive and not riding; babies swing three
        // times faster, and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) limbSwing *= 3.0F;
            limbAmount = Math.min(1.0F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // The entity counts as moving when the mean of |vx| and |vz| reaches the threshold and the
        // limbs have some swing.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
        AnimationState<SpiderRecluseDisplayEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are negated before they go into the model data.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        // Poses the baked model's bones for this partial tick, so the walk below reads the
        // animated transforms.
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
        // This comes after scale and rotation, so the 0.01 lift is in the entity's scaled, rotated
        // space.
        stack.translate(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions from the walk are offsets from this interpolated position.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Holds the bones on the path to any requested name; geckoRendererWalk prunes every bone
        // outside it.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Stops at 1024 entries to bound the size of the result.
            if (result.size() >= 1024) break;
            SpiderRecluseDisplayRenderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Walks depth-first and stops past depth 128 or at 1024 entries. A null selected set visits
     * all bones, and a null requested set records every visited bone.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024) return;
        if (depth > 128) return;
        if (selected != null && !selected.contains(bone)) return;
        stack.pushPose();
        try {
            // Applies the bone transforms in this order: translate, move to pivot, rotate, scale.
            // Each frame is therefore measured at the bone's pivot.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // The frame origin is the transformed zero point. Each axis is a transformed unit
                // vector minus that origin, so it carries rotation and scale; a pure scale of 2
                // gives an x axis of (2,0,0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Moving back off the pivot before the children makes each child start from the
            // parent's frame rather than its pivot.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // Popping in finally keeps the caller's stack balanced even if a child throws.
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderRecluseDisplayEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
            VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        // Cleared first so a nested or re-render call does not sample into the outer pass's
        // capture; finally restores it.
        this.gpuCapture = null;
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = this.getTextureLocation(entity);
                // Alpha comes from the top byte of the colour; 0x80FFFFFF gives 128/255, about
                // 0.502.
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / (float) 0xFF);
                // The flag is true only when the render type is the translucent type for this same
                // texture.
                if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            if (this.gpuCapture != null) {
                // Runs after super has walked the bones, so every bone has been sampled by now.
                // The cast requires buffers to be a BufferSource whenever a capture exists.
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 0xFF) / 255f,
                        ((color >> 8) & 0xFF) / 255f,
                        (color & 0xFF) / 255f,
                        ((color >>> 24) / (float) 0xFF));
            }
        } finally {
            this.gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // The Iris geometry path is used only outside a glow pass, and it returns only if
        // CubeGeometrySupport drew the bone.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Any other entity type gets three zeros.
        if (!(raw instanceof SpiderRecluseDisplayEntity entity)) return new double[3];
        double scale = 3.3 * entity.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // The same factor scales all three axes: 3.3 times the preview scale times the entity
        // scale.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * The mask lasts only while draw runs and is restored even if draw throws, so nested passes
     * unwind correctly.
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

    @Override
    public void render(SpiderRecluseDisplayEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = this.geckoGroundDrawInverse;
        Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The matrix is copied before inverting so the live pose stack matrix is left
                // unchanged.
                this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
    public void renderRecursively(PoseStack stack, SpiderRecluseDisplayEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // Runs only on the primary pass, with debug drawing on, and for bones the debug support
        // asks to mark.
        if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack leaves the real render stack untouched.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Multiplying the inverse entry pose by the bone pose gives the bone pivot relative to
            // the entity's render origin.
            Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, cubes not visible for the mask texture are dropped.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
        // Custom cube geometry is tried first; GeckoLib's cube rendering runs only if it declines.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
