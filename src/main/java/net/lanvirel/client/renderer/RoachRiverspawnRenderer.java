/*
 * Renders the roach entity through GeckoLib and adds a wall-climbing tilt, world-space bone frames
 * for external consumers, optional GPU mesh capture, glow-mask filtering and debug ground markers.
 * The wall tilt comes from sampleSpiderWallPose and is applied by both render and
 * geckoRendererBones, so exported frames match the drawn model. Several fields act as call-scoped
 * state: actuallyRender sets gpuCapture for renderCubesOfBone, geckoGlowPass sets geckoGlowMask
 * for renderCube, and render sets the ground-draw fields for renderRecursively. Each of these
 * methods restores the previous value in a finally block, so nested or failing calls leave no
 * stale state.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.RoachRiverspawnEntity;
import net.lanvirel.entity.model.RoachRiverspawnModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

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

public class RoachRiverspawnRenderer extends GeoEntityRenderer<RoachRiverspawnEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then records
     * bone poses into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Texture of the active glow pass, or null outside one; it makes renderCube drop cubes and
     * disables the whole-bone geometry path.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at entry to render while debug drawing is on; it turns bone matrices
     * back into offsets from the entity's render origin.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated world position plus render offset, to which those offsets are added.
     */
    private Vec3 geckoGroundDrawOrigin;

    public RoachRiverspawnRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new RoachRiverspawnModel());
        this.shadowRadius = 0F;
    }

    @Override
    public RenderType getRenderType(RoachRiverspawnEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the superclass choice; otherwise cutout with no culling draws
        // both faces of each cube.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, RoachRiverspawnEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // The superclass applies scaleHeight and scaleWidth; preview scale is added only on the
        // first pass, not on re-renders.
        float scale = (float) BloodWormEntityVisualScaleProcedure.execute(animatable);
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        if (!isReRender && previewScale != 1F)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, colour);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Rebuilds the renderer's transform chain without drawing, runs the animations, then walks
        // the bones to give world-space frames; other entity types or a non-finite scale yield an
        // empty map.
        if (!(rawEntity instanceof RoachRiverspawnEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        RoachRiverspawnRenderer.applySpiderWallPose(stack,
                this.sampleSpiderWallPose(entity, partialTick));
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        // Here procedure scale and preview scale are applied together, where the render path
        // splits them between scaleHeight/scaleWidth and preRender.
        var visualScale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
        if (!Float.isFinite((float) visualScale)) return Map.of();
        stack.scale((float) visualScale, (float) visualScale, (float) visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float netHeadYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float nativeHeadYaw = netHeadYaw - bodyRot;
        // Riding clamps head yaw to ±85 degrees of the vehicle body, and past 50 degrees (2500 is
        // 50 squared) turns the body a further 20% toward the head. Example: head 100, vehicle 0
        // gives limited 85, body 15 + 17 = 32, native head yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity ridable) {
            bodyRot = Mth.rotLerp(partialTick, ridable.yBodyRotO, ridable.yBodyRot);
            float d = Mth.wrapDegrees(netHeadYaw - bodyRot);
            float limited = Mth.clamp(d, -85, 85);
            bodyRot = netHeadYaw - limited;
            if (limited * limited > 2500.0F)
                bodyRot += limited * 0.2F;
            nativeHeadYaw = netHeadYaw - bodyRot;
        }
        // A sleeper is shifted against the bed direction by standing eye height minus 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bedDirection = entity.getBedOrientation();
            if (bedDirection != null) {
                float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bedDirection.getStepX() * eyePosOffset, 0.0F, -bedDirection.getStepZ() * eyePosOffset);
            }
        }
        float scaleValue = entity.getScale();
        stack.scale(scaleValue, scaleValue, scaleValue);
        this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyRot, partialTick, scaleValue);
        float limbSwingAmount = 0F;
        float limbSwing = 0F;
        // Limb swing is computed only for a living entity that is not riding; babies triple the
        // swing position, and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            limbSwingAmount = Math.min(1.0F, limbSwingAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Counts as moving when the mean of absolute X and Z velocity reaches the threshold and
        // limbs are actually swinging.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this
                .getMotionAnimThreshold(entity)
                && limbSwingAmount != 0.0F;
        AnimationState<RoachRiverspawnEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(),
                -nativeHeadYaw, -headPitch));
        // These calls pose the shared baked model's bones, which the walk below then reads, so
        // they must come before it.
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTick);
        stack.translate(0.0F, 0.01F, 0.0F);
        var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
        // The stack holds only offsets relative to the entity, so frames are anchored at the
        // interpolated position.
        Vec3 renderOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, x),
                Mth.lerp(partialTick, entity.yOld, y),
                Mth.lerp(partialTick, entity.zOld, z));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, renderOrigin);
        // Frames with non-finite values are dropped rather than stored.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // A null requested set means every bone is recorded; a null selected set means no subtree
        // is pruned.
        var requested = GeckoRendererSources.requestedBones(rawEntity);
        var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Output is capped at 1024 entries across all roots.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, renderOrigin, result, 0, requested, selected);
        }
        // Returns an unmodifiable copy, so callers cannot change the map.
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk that stops at depth 128 or 1024 entries and skips any bone outside the
     * selected hierarchy together with its subtree. It applies the bone transform in the
     * RenderUtil order of translate, pivot, rotate and scale, records the frame, then steps back
     * from the pivot before visiting children. The pop in finally keeps the stack balanced on
     * early return.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 renderOrigin,
                                           Map<String, GeckoRendererBoneFrame> result, int depth,
                                           Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone)) return;
        stack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                // Axes are transformed unit points minus the transformed origin, so they carry
                // rotation and scale but no translation; a bone scaled by 2 without rotation gets
                // an X axis of (2,0,0).
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(renderOrigin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, renderOrigin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    private float ultimateVisualYaw(RoachRiverspawnEntity entity, float partialTick,
                                    float vanillaYaw) {
        // While the AWC mode is active the vanilla yaw passes through unchanged.
        if (entity.geckoAwcActive()) return vanillaYaw;
        float yaw = vanillaYaw;
        SpiderWallPose wall = this.sampleSpiderWallPose(entity, partialTick);
        if (wall != null) {
            // Tilt is the summed wall components capped at 1, and yaw turns that fraction of the
            // way, along the shortest arc, to the wall heading. Example: x 0.5, z 0 gives
            // atan2(-0.5, 0) = -90 degrees, reached halfway at tilt 0.5.
            float tilt = Math.min(1F, Math.abs(wall.x()) + Math.abs(wall.z()));
            if (tilt > 0.001F) {
                float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
                yaw = Mth.rotLerp(tilt, yaw, wallYaw);
            }
        }
        return yaw;
    }

    @Override
    protected void applyRotations(RoachRiverspawnEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        float visualYaw = this.ultimateVisualYaw(entity, partialTick, rotationYaw);
        super.applyRotations(entity, poseStack, ageInTicks, visualYaw, partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, RoachRiverspawnEntity entity, BakedGeoModel model,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The previous capture is saved and restored in finally so nested renders do not leak or
        // lose a capture.
        AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        try {
            // A capture is tried only on the first pass; the translucent flag is set when the
            // render type equals entityTranslucent for the texture.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = this.getTextureLocation(entity);
                AnimatedWorldMesh.Mesh meshCache = AnimatedWorldMesh.select(
                        model, entity, renderType, texture, bufferSource, (colour >>> 24) / 255F);
                if (meshCache != null)
                    this.gpuCapture = new AnimatedWorldMesh.Capture(meshCache,
                            renderType == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            // The superclass pass has now filled the capture through renderCubesOfBone. ARGB is
            // unpacked per channel: 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1, green and blue
            // 0. The buffer source must be a BufferSource here, or the cast throws.
            if (this.gpuCapture != null)
                this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
                        packedOverlay, ((colour >> 16) & 0xFF) / 255F, ((colour >> 8) & 0xFF) / 255F,
                        (colour & 0xFF) / 255F, (colour >>> 24) / 255F);
        } finally {
            this.gpuCapture = previousCapture;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        // With a capture, only the bone pose is recorded and no vertices are written.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
            return;
        }
        // With Iris entity buffers and no glow pass, CubeGeometrySupport may draw the whole bone;
        // a false return falls back to the per-cube path.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer,
                packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Model bounds are scaled uniformly by procedure scale, preview scale and entity scale;
        // other entities get three zeros.
        if (raw instanceof RoachRiverspawnEntity entity) {
            double scale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                    scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
        }
        return new double[3];
    }

    /**
     * Runs draw with the glow mask set and restores the previous mask even if draw throws, so
     * passes can nest.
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
    public void render(RoachRiverspawnEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        Matrix4f beforeInverse = this.geckoGroundDrawInverse;
        Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
        try {
            // The inverse is taken before the wall pose is pushed, so the debug offsets include
            // the wall translation and rotation.
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                        .add(this.getRenderOffset(entity, partialTick));
            } else {
                this.geckoGroundDrawInverse = null;
                this.geckoGroundDrawOrigin = null;
            }
            // The wall pose sits in its own push/pop, so the caller's stack comes back unchanged.
            poseStack.pushPose();
            try {
                RoachRiverspawnRenderer.applySpiderWallPose(poseStack,
                        this.sampleSpiderWallPose(entity, partialTick));
                super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            } finally {
                poseStack.popPose();
            }
        } finally {
            this.geckoGroundDrawInverse = beforeInverse;
            this.geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, RoachRiverspawnEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // On the first pass with debug drawing on, the bone matrix is rebuilt on a separate stack
        // and multiplied by the saved inverse to get the bone pivot relative to the entity origin,
        // then shifted to world space for the marker; the real stack is left untouched.
        if (!isReRender && this.geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            Vector3f point = new Matrix4f(this.geckoGroundDrawInverse)
                    .mul(diagnostic.last().pose())
                    .transformPosition(new Vector3f());
            Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(animatable, bone.getName(),
                    actual.x, actual.y, actual.z, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight,
                           int packedOverlay, int colour) {
        // During a glow pass, cubes the mask hides are skipped; otherwise CubeGeometrySupport may
        // draw the cube, else the superclass does.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }

    /**
     * x and z are tilt fractions signed by the wall face's step, so targets lie in [-1, 1];
     * offsetX and offsetZ are horizontal shifts toward the wall.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    /**
     * Per-entity easing state: the tick last sampled, the last wall face, the last active and
     * contact ticks, the last wall target, and the previous and current poses for partial-tick
     * interpolation.
     */
    private static final class SpiderWallBlend {
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
        long lastActiveTick = Long.MIN_VALUE;
        long lastContactTick = Long.MIN_VALUE;
        SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0F, 0F, 0.0D, 0.0D);
        SpiderWallPose current = previous;
    }

    /**
     * Weak keys let entries go once the entity is no longer otherwise referenced.
     */
    private final WeakHashMap<RoachRiverspawnEntity, SpiderWallBlend> spiderWallBlends =
            new WeakHashMap<>();

    /**
     * Entries are created only when the pose is active. Once per tick the current pose eases 20%
     * toward the target: a target x of 1 from 0 gives 0.2, 0.36, 0.488. Between ticks the result
     * interpolates previous to current by partial tick, and null means no transform.
     */
    private SpiderWallPose sampleSpiderWallPose(RoachRiverspawnEntity entity, float partialTick) {
        SpiderWallBlend blend = this.spiderWallBlends.get(entity);
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive()) return null;
            blend = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, blend);
        }
        int tick = entity.tickCount;
        if (blend.tick != tick) {
            SpiderWallPose target = this.spiderWallTarget(entity, blend);
            // Easing alone never reaches zero exactly, so this exact test succeeds only after the
            // snap below, which then frees the entry.
            if (target.x() == 0F && target.z() == 0F
                    && blend.current.x() == 0F && blend.current.z() == 0F) {
                this.spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            blend.current = RoachRiverspawnRenderer.blendSpiderWall(blend.previous, target, 0.20F);
            // Snaps to the target once both the tilt sum and the offset sum differ by under 0.002.
            if (Math.abs(blend.current.x() - target.x())
                    + Math.abs(blend.current.z() - target.z()) < 0.002F
                    && Math.abs(blend.current.offsetX() - target.offsetX())
                    + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
                blend.current = target;
            blend.tick = tick;
        }
        return RoachRiverspawnRenderer.blendSpiderWall(blend.previous, blend.current,
                Mth.clamp(partialTick, 0F, 1F));
    }

    /**
     * Interpolates each component linearly.
     */
    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float alpha) {
        return new SpiderWallPose(Mth.lerp(alpha, from.x(), to.x()),
                Mth.lerp(alpha, from.z(), to.z()),
                Mth.lerp(alpha, from.offsetX(), to.offsetX()),
                Mth.lerp(alpha, from.offsetZ(), to.offsetZ()));
    }

    private SpiderWallPose spiderWallTarget(RoachRiverspawnEntity entity, SpiderWallBlend blend) {
        SpiderWallPose neutral = new SpiderWallPose(0F, 0F, 0.0D, 0.0D);
        long tick = entity.tickCount;
        // Activity refreshes lastActiveTick; when inactive, the pose holds for a three-tick grace
        // unless the entity is dead or riding, and a tick count that went backwards ends it.
        // Example: active at tick 10, still kept at 13, neutral at 14.
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.isAlive() || entity.isPassenger()
                || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
            return neutral;
        }
        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        // Probes down half the box height; down is how far the box could fall (negative). Example:
        // height 0.6, clearance 0.3, down -0.15 gives tilt 0.5; a box resting on something gives
        // neutral.
        double clearance = box.getYsize() * 0.5D;
        double down = Shapes.collide(Direction.Axis.Y, box,
                level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)),
                -clearance);
        if (clearance <= 1.0E-6D || down >= -1.0E-6D) return neutral;
        float tilt = (float) Mth.clamp(-down / clearance, 0.0D, 1.0D);
        // A synced face wins; otherwise a contact search is seeded with the last face.
        Direction face = entity.syncedSpiderWallFace();
        RoachRiverspawnEntity.SpiderWallContact contact = face == null
                ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (face == null && contact == null) {
            // Within three ticks of the last contact, the last target is rescaled to the current
            // tilt: a last x of 0.8 with tilt 0.4 gives alpha 0.5 and x 0.4.
            if (blend.lastWallTarget != null && tick >= blend.lastContactTick
                    && tick - blend.lastContactTick <= 3L)
                return RoachRiverspawnRenderer.blendSpiderWall(neutral,
                        blend.lastWallTarget,
                        Math.min(1F, tilt / Math.max(Math.abs(blend.lastWallTarget.x())
                                + Math.abs(blend.lastWallTarget.z()), 0.001F)));
            return neutral;
        }
        blend.lastContactTick = tick;
        // contact is non-null here whenever face is null, by the check above.
        blend.wallFace = face == null ? contact.direction() : face;
        int x = blend.wallFace.getStepX();
        int z = blend.wallFace.getStepZ();
        // Edge is the distance from the entity centre to the box side facing the wall, plus any
        // contact gap. Example: east face, half-width 0.3, gap 0.05, tilt 1 gives (1, 0, 0.35, 0).
        double edge = x > 0 ? box.maxX - entity.getX()
                : x < 0 ? entity.getX() - box.minX
                : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
        double distance = edge + (contact == null ? 0.0D : contact.gap());
        blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt,
                x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    /**
     * Null is a no-op; otherwise it translates first, then rotates 90·x degrees about Z and -90·z
     * about X, so x = 1 turns the model a quarter-turn onto the wall.
     */
    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
        if (wall == null) return;
        stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
        stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
        stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
    }

}
