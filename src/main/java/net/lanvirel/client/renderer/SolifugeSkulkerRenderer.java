/*
 * Draws the entity with GeckoLib at five times scale, can tilt the whole body onto a wall, and
 * gives other client code world-space bone frames and scaled model bounds. render() pushes the
 * sampled wall pose around the base draw, and when ground debug drawing is on it records the
 * inverse draw pose and world origin that renderRecursively uses to place per-bone markers.
 * actuallyRender can send bone cubes into a GPU mesh capture instead of drawing them, and
 * geckoGlowPass sets a mask that renderCube checks. Wall pose is stepped once per tick in a weak
 * per-entity map and sampled with the partial tick, so render() and geckoRendererBones see the
 * same pose. Per-draw fields are saved and restored around each call, so nested draws leave the
 * outer state intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.lanvirel.entity.layer.SolifugeSkulkerLayer;
import net.lanvirel.entity.model.SolifugeSkulkerModel;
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

public class SolifugeSkulkerRenderer extends GeoEntityRenderer<SolifugeSkulkerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    // Active GPU mesh capture for the current draw; bones are sampled into it instead of drawn.
    private AnimatedWorldMesh.Capture gpuCapture;
    // Glow mask texture of the pass being drawn; cubes it does not mark are skipped.
    private ResourceLocation geckoGlowMask;
    // Inverse draw pose and world origin captured in render() for ground debug markers.
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public SolifugeSkulkerRenderer(EntityRendererProvider.Context context) {
        super(context, new SolifugeSkulkerModel());
        this.shadowRadius = 0.5f;
        // The layer gets this renderer, so it draws through the overrides below.
        this.addRenderLayer(new SolifugeSkulkerLayer(this));
    }

    @Override
    public RenderType getRenderType(SolifugeSkulkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the base render type; otherwise a cutout type with no back-face
        // culling is built from the entity's own texture, not the texture argument.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SolifugeSkulkerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Hides the two helper bones on every draw; models lacking them are fine because getBone
        // returns an Optional.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        float scale = 5;
        // Both scale fields are set before the super call, every frame, to the fixed scale of 5.
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // Preview scale is applied only on the first pass, not on re-renders, and a value of
        // exactly 1 skips the call.
        if (!isReRender && previewScale != 1f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SolifugeSkulkerEntity animatable) {
        // Zero keeps the dying body from tipping sideways.
        return 0;
    }

    // World-space bone frames keyed by bone name, plus the model frame.
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types get an empty map.
        if (!(rawEntity instanceof SolifugeSkulkerEntity entity))
            return Map.of();
        // Bones of this shared baked model are posed by handleAnimations below, so the frames read
        // afterwards reflect this entity at this partial tick.
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // Repeat the body transforms of the drawn model so the frames line up with it.
        applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
        float visualScale = 5 * entity.geckoPreviewScale();
        // A NaN or infinite preview scale would make every frame invalid, so nothing is returned.
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When seated, the body follows the vehicle and the head offset is clamped to ±85°; past
        // 50° (2500 = 50²) the body turns a fifth of the offset toward the head. Example: head
        // 70°, vehicle body 0° gives clamped 70, body 0 + 14 = 14, net head yaw 56.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                // A sleeping body is shifted against the bed direction by standing eye height
                // minus 0.1.
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
                stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // Goes through the override below, so the wall and visual yaw also reach the frames.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        // Rebuild the animation state used when drawing; seated bodies keep limbs neutral.
        float limbSwing = 0f;
        float limbAmount = 0f;
        // Seated or dead bodies keep limb swing and amount at zero; babies swing three times as
        // fast and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3f;
            limbAmount = Math.min(1f, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Counts as moving when the mean of the absolute x and z velocity reaches the motion
        // threshold and the limbs are actually swinging.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity)
                && limbAmount != 0f;
        AnimationState<SolifugeSkulkerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Net head yaw and pitch are stored negated.
        state.setData(DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        // Runs the animations, which writes the bone rotations and positions that the walk reads.
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
        // Same small lift the renderer applies to the drawn model.
        stack.translate(0f, 0.01f, 0f);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        // The model frame is added only when all its values are finite.
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Limits the walk to the requested bones and the hierarchy around them; the walk treats a
        // null set as no filter.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The output is capped at 1024 entries here and inside the walk.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk that stops below depth 128 and prunes any bone outside the selected set
     * together with its children.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // The pop in finally keeps the shared stack balanced even if a transform throws.
        stack.pushPose();
        try {
            // Same order the draw uses: move to the bone, move to its pivot, rotate, scale, so the
            // frame sits at the pivot.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // Axes are the images of the unit vectors minus the origin, so they carry both
                // rotation and scale. Example: an unrotated bone under total scale 5 gives an x
                // axis of (5, 0, 0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                // Frames with NaN or infinite values are dropped, but the children are still
                // walked.
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Leaves the pivot before the children, as drawing does, so their transforms start
            // from this bone's space.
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

    private float ultimateVisualYaw(SolifugeSkulkerEntity entity, float partialTick, float vanillaYaw) {
        // Starts from the entity's sampled yaw, then pulls it toward the wall yaw in proportion to
        // the tilt. Example: wall x = 1, z = 0 gives tilt 1 and wall yaw atan2(-1, 0) = -90°, so
        // the yaw becomes -90°.
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
        if (wall != null) {
            float tilt = Math.min(1f, Math.abs(wall.x()) + Math.abs(wall.z()));
            // A tilt this small leaves the yaw unchanged.
            if (tilt > 0.001f) {
                // Yaw along the (-x, z) direction of the wall tilt.
                float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
                // Blend around the circle so yaw 179°->-179° takes the short swing, not a full spin.
                yaw = Mth.rotLerp(tilt, yaw, wallYaw);
            }
        }
        return yaw;
    }

    @Override
    protected void applyRotations(SolifugeSkulkerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
        // Only the body yaw is replaced; the other arguments pass through unchanged.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack stack, SolifugeSkulkerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The outer capture is saved and cleared, then restored in finally, so a nested draw
        // neither inherits nor overwrites it.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // A capture is tried only on the first pass, with a non-null render type, when the
            // mesh path is available.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                // Alpha comes from the top byte of the packed colour, e.g. 0x80 gives about 0.502.
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type,
                        texture, buffers, (color >>> 24) / 255f);
                // With no mesh selected, the cubes are drawn normally; the flag marks the
                // translucent entity type for this texture.
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh,
                            type == RenderType.entityTranslucent(texture));
            }
            // During this call renderCubesOfBone samples bones into the capture instead of drawing
            // them.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // Submits the sampled mesh with the colour unpacked per channel, e.g. 0xFF336699 gives
            // r 0.2, g 0.4, b 0.6, a 1. The cast requires the buffer source to be a BufferSource.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
                        (color & 255) / 255f, (color >>> 24) / 255f);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        // An active capture takes the bone at its current pose and nothing is drawn here.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // With Iris entity buffers and outside a glow pass, CubeGeometrySupport may draw the whole bone.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(
                bone, stack, vertices, light, overlay, color))
            return;
        // Otherwise each cube is drawn through renderCube below.
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    // Model bounds scaled like the drawn model.
    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Bounds are scaled by 5 × preview scale × native scale on every axis, e.g. preview 1 and
        // native scale 2 give 10. Other entity types get three zeros.
        if (raw instanceof SolifugeSkulkerEntity entity) {
            double scale = 5.00d * entity.geckoPreviewScale();
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                    scale * entity.getScale(), scale * entity.getScale(),
                    scale * entity.getScale());
        }
        return new double[3];
    }

    /**
     * Sets the mask only while draw runs and restores the previous one even on an exception, so
     * nested passes return to the outer mask.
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
    public void render(SolifugeSkulkerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        // The previous debug state is saved and restored in finally, so nested renders do not leak
        // it.
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // Capture the incoming pose so bone positions can be mapped back to world space.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                // World origin is the interpolated position plus the render offset, matching where
                // the draw pose starts.
                geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partial, entity.xOld, entity.getX()),
                        Mth.lerp(partial, entity.yOld, entity.getY()),
                        Mth.lerp(partial, entity.zOld, entity.getZ()))
                        .add(this.getRenderOffset(entity, partial));
            } else {
                // Clearing both fields turns off the marker code in renderRecursively.
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            // The wall pose is pushed and popped here, so its tilt and offset wrap the whole base
            // draw and do not leak to the caller.
            stack.pushPose();
            try {
                applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
                super.render(entity, yaw, partial, stack, buffers, light);
            } finally {
                stack.popPose();
            }
        } finally {
            geckoGroundDrawInverse = beforeInverse;
            geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack stack, SolifugeSkulkerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // Markers are drawn only on the first pass, when debug state was captured and a marker is
        // wanted for this bone.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // Apply this bone's transforms to a copy of the pose and map its pivot to world space.
            PoseStack diagnostic = new PoseStack();
            // A fresh stack times the current pose is a copy, so the draw stack is not touched.
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Inverse draw pose times the bone pose gives the pivot relative to the entity's draw
            // frame, which is then offset by the world origin.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // Skip cubes the glow mask does not mark.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // A true result means the cube was fully drawn there.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }

    /**
     * A tilt of 1 stands for a 90° turn, see applySpiderWallPose.
     */
    private static final float WALL_TILT_MAX = 1f;
    /**
     * Each tick the current pose moves 20% of the way to its target.
     */
    private static final float WALL_BLEND_PER_TICK = 0.2f;
    /**
     * Below these summed differences the blend snaps onto the target.
     */
    private static final float WALL_BLEND_EPSILON = 0.002f;
    private static final double WALL_BLEND_OFFSET_EPSILON = 0.002d;
    /**
     * Ticks the wall pose is kept after the pose flag or the wall contact is lost.
     */
    private static final long WALL_POSE_HOLD_TICKS = 3;

    /**
     * x and z are tilt weights per axis, where 1 means 90°; the offsets are translations applied
     * before the model's rotation and scaling.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    // Per-entity wall pose blend state, stepped once per tick and interpolated between ticks.
    private static final class SpiderWallBlend {
        /**
         * MIN_VALUE makes the first sample step the blend at once.
         */
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
        long lastActiveTick = Long.MIN_VALUE;
        long lastContactTick = Long.MIN_VALUE;
        SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
        SpiderWallPose current = previous;
    }

    /**
     * Weak keys drop the blend once nothing else references the entity; entries are also removed
     * once the pose settles upright.
     */
    private final WeakHashMap<SolifugeSkulkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    private SpiderWallPose sampleSpiderWallPose(SolifugeSkulkerEntity entity, float partial) {
        SpiderWallBlend blend = spiderWallBlends.get(entity);
        // No blend is created for entities whose wall pose is inactive, so they get null and no
        // wall transform.
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive())
                return null;
            blend = new SpiderWallBlend();
            spiderWallBlends.put(entity, blend);
        }
        int tick = entity.tickCount;
        // Steps once per tick; further frames in the same tick reuse previous and current.
        if (blend.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, blend);
            // Both target and current are upright, so the entry is dropped and returns null until
            // the pose is active again.
            if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
                spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            // Example: from x 0 toward target x 1, current goes 0.2, 0.36, 0.488 over three ticks.
            blend.current = blendSpiderWall(blend.previous, target, WALL_BLEND_PER_TICK);
            if (Math.abs(blend.current.x() - target.x())
                    + Math.abs(blend.current.z() - target.z()) < WALL_BLEND_EPSILON
                    && Math.abs(blend.current.offsetX() - target.offsetX())
                    + Math.abs(blend.current.offsetZ() - target.offsetZ())
                    < WALL_BLEND_OFFSET_EPSILON)
                blend.current = target;
            blend.tick = tick;
        }
        // Frames between ticks interpolate previous → current by the clamped partial tick.
        return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0f, 1f));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
        return new SpiderWallPose(
                Mth.lerp(weight, from.x(), to.x()),
                Mth.lerp(weight, from.z(), to.z()),
                Mth.lerp(weight, from.offsetX(), to.offsetX()),
                Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
    }

    private SpiderWallPose spiderWallTarget(SolifugeSkulkerEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
        long tick = entity.tickCount;
        // Active refreshes the hold; otherwise the pose survives three ticks unless the entity is
        // dead, riding, or the tick count went backwards.
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.isAlive() || entity.isPassenger()
                || tick < blend.lastActiveTick || blend.lastActiveTick < tick - WALL_POSE_HOLD_TICKS) {
            return upright;
        }
        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        // Free space below the box, up to half its height; more space gives a steeper tilt.
        double clearance = box.getYsize() * 0.5d;
        double down = Shapes.collide(Direction.Axis.Y, box,
                level.getBlockCollisions(entity, box.expandTowards(0d, -clearance, 0d)),
                -clearance);
        // A box resting on ground (no downward move) or with no height stays upright.
        if (clearance <= 1.0E-6d || down >= -1.0E-6d)
            return upright;
        // Prefer the synced wall face; otherwise search for a nearby wall contact.
        float tilt = (float) Mth.clamp(-down / clearance, 0d, WALL_TILT_MAX);
        Direction face = entity.syncedSpiderWallFace();
        SolifugeSkulkerEntity.SpiderWallContact contact = face == null
                ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (face == null && contact == null) {
            // Briefly hold the last wall pose after losing contact so the model does not snap upright.
            if (blend.lastWallTarget != null && tick >= blend.lastContactTick
                    && tick - blend.lastContactTick <= WALL_POSE_HOLD_TICKS)
                return blendSpiderWall(upright, blend.lastWallTarget,
                        Math.min(WALL_TILT_MAX, tilt / Math.max(
                                Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()),
                                0.001f)));
            return upright;
        }
        blend.lastContactTick = tick;
        blend.wallFace = face == null ? contact.direction() : face;
        int x = blend.wallFace.getStepX();
        int z = blend.wallFace.getStepZ();
        // Distance from the entity centre to the box side facing the wall, plus any gap found by
        // the contact search.
        double edge = x > 0 ? box.maxX - entity.getX()
                : x < 0 ? entity.getX() - box.minX
                : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
        double distance = edge + (contact == null ? 0d : contact.gap());
        // Tilt and offset follow the face's step. Example: an east face (step x 1) with half-width
        // 0.3, gap 0.1 and tilt 1 gives x 1 and offsetX 0.4.
        blend.lastWallTarget = new SpiderWallPose(
                x * tilt, z * tilt,
                x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
        // Null means no wall pose and leaves the stack unchanged.
        if (wall == null)
            return;
        // Translate first, then roll about Z by 90·x and pitch about X by −90·z, so x = 1 turns
        // the body 90° about Z.
        stack.translate(wall.offsetX(), 0d, wall.offsetZ());
        stack.mulPose(Axis.ZP.rotationDegrees(90f * wall.x()));
        stack.mulPose(Axis.XP.rotationDegrees(-90f * wall.z()));
    }
}
