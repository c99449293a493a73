/*
 * Renders the spider colossus with GeckoLib at six model units per block, and rebuilds the same
 * pose outside rendering to answer seat-position, bone-frame and bounds queries. preRender sets
 * scale and hides helper bones. applyRotations swaps in the entity's visual yaw and adds a cached
 * terrain-pitch tilt around the largest root bone's pivot. ultimateSampleSeat and
 * geckoRendererBones replay the full pose pipeline on a fresh PoseStack, so their results line up
 * with what is drawn. gpuCapture, geckoGlowMask and the ground-debug fields are set around super
 * calls and restored in finally blocks, so a nested render sees its own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.client.RiderBoneRenderer;
import net.lanvirel.client.UltimateModelRotation;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.entity.layer.SpiderColossusLayer;
import net.lanvirel.entity.model.SpiderColossusModel;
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

public class SpiderColossusRenderer extends GeoEntityRenderer<SpiderColossusEntity>
        implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {
    public SpiderColossusRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderColossusModel());
        // Shadow radius is in blocks, sized for the enlarged model.
        this.shadowRadius = 2F;
        addRenderLayer(new SpiderColossusLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderColossusEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the base choice; otherwise the model uses alpha cutout with
        // back-face culling off, so faces seen from behind are still drawn.
        if (animatable.isInvisible()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        } else {
            return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderColossusEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        // The helper bones are hidden on every pass so they never produce geometry;
        // ultimateRotationPivot also skips them when picking a pivot.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // The base renderer applies scaleWidth and scaleHeight; the sampling methods multiply by
        // the same 6, so their points match the drawn size.
        float gameUnitsPerBlock = 6f;
        scaleHeight = gameUnitsPerBlock;
        scaleWidth = gameUnitsPerBlock;
        float previewScale = animatable.geckoPreviewScale();
        // Only the first pass scales, because re-render passes such as layers reuse the already
        // scaled stack; scaling again would compound, e.g. a 0.5 preview becoming 0.25.
        if (!isReRender && previewScale != 1F)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SpiderColossusEntity animatable) {
        return 0.0F;
    }

    @Override
    public Vec3 ultimateSampleSeat(Entity rawEntity, float partialTick, String name) {
        if (!(rawEntity instanceof SpiderColossusEntity entity)) return null;
        // The returned model is discarded; the call is made only for its effect on the geo model
        // before the bone lookup.
        getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        GeoBone bone = getGeoModel().getBone(name).orElse(null);
        // An unknown bone name yields null instead of a position.
        if (bone == null) return null;
        PoseStack stack = new PoseStack();
        float visualScale = 6f * entity.geckoPreviewScale();
        // A NaN or infinite preview scale returns null rather than building a matrix from
        // non-finite values.
        if (!Float.isFinite(visualScale)) return null;
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // Riding case: body yaw follows the vehicle within ±85° of the head. Example: head 100,
        // vehicle body 0, so clamped is 85 and bodyYaw 15; 85² = 7225 > 2500 adds 17, giving
        // bodyYaw 32 and netHeadYaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
            bodyYaw = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500F) bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            // A sleeping entity is shifted along its bed direction by eye height minus 0.1, so the
            // seat tracks the lying body.
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // This goes through the override below, so the sampled seat carries the same visual yaw
        // and terrain tilt as the drawn body.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0;
        float limbAmount = 0;
        // When riding or dead, limb values stay 0, which also forces moving to false.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) limbSwing *= 3F;
            if (limbAmount > 1F) limbAmount = 1F;
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Average horizontal speed is compared with the threshold; velocity (0.03, 0, 0.01)
        // averages 0.02.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
        AnimationState<SpiderColossusEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        // Animations run now, so the bone rotations read by ultimateToSeat reflect the current
        // frame.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        stack.translate(0.0F, 0.01F, 0.0F);
        ultimateToSeat(stack, bone, true);
        // Transforming the origin gives the bone pivot's offset from the entity; adding the
        // interpolated entity position turns it into a world point.
        Vector3f point = stack.last().pose().transformPosition(new Vector3f());
        double px = point.x, py = point.y, pz = point.z;
        return new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()) + px, Mth.lerp(partialTick, entity.yOld, entity.getY()) + py,
                Mth.lerp(partialTick, entity.zOld, entity.getZ()) + pz);
    }

    // Walks the parent chain; the target bone itself is only moved to its pivot, not rotated or scaled.
    private static void ultimateToSeat(PoseStack stack, GeoBone bone, boolean target) {
        // The recursion reaches the root first, so ancestor transforms are applied outermost; only
        // the initial call passes true.
        if (bone.getParent() != null) ultimateToSeat(stack, bone.getParent(), false);
        RenderUtil.translateMatrixToBone(stack, bone);
        RenderUtil.translateToPivotPoint(stack, bone);
        if (!target) {
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
        }
    }

    /**
     * Keyed weakly by baked model, so entries can be collected once a model is no longer
     * referenced.
     */
    private final Map<Object, UltimateModelRotation.Pivot> ultimateRotationPivots = new WeakHashMap<>();

    /**
     * Picks the top-level bone with the most bones beneath it, ignoring hitbox and tag_name.
     * Strict > keeps the first on ties. Example: roots of sizes 12 and 3 give the 12-bone root,
     * whose pixel pivot is divided by 16 into block units.
     */
    private UltimateModelRotation.Pivot ultimateRotationPivot(BakedGeoModel model) {
        // A null model, or a model with no eligible root, pivots at the origin; that result is
        // cached too.
        if (model == null) return UltimateModelRotation.Pivot.ZERO;
        UltimateModelRotation.Pivot cached = ultimateRotationPivots.get(model);
        if (cached != null) return cached;
        GeoBone chosen = null;
        int largest = -1;
        for (GeoBone root : model.topLevelBones()) {
            String boneName = root.getName();
            if (boneName.equals("hitbox") || boneName.equals("tag_name")) continue;
            int size = ultimateRotationBoneCount(root);
            if (size > largest) {
                largest = size;
                chosen = root;
            }
        }
        UltimateModelRotation.Pivot pivot = chosen == null ? UltimateModelRotation.Pivot.ZERO
                : new UltimateModelRotation.Pivot(chosen.getPivotX() / 16d, chosen.getPivotY() / 16d, chosen.getPivotZ() / 16d);
        ultimateRotationPivots.put(model, pivot);
        return pivot;
    }

    private static int ultimateRotationBoneCount(GeoBone bone) {
        // The bone counts itself, so a leaf returns 1.
        int count = 1;
        for (GeoBone child : bone.getChildBones()) count += ultimateRotationBoneCount(child);
        return count;
    }

    /**
     * Per-entity rotation state, held weakly so removed entities can be collected.
     */
    private final Map<SpiderColossusEntity, UltimateModelRotation> ultimateRotationCache = new WeakHashMap<>();
    /**
     * Non-null only inside actuallyRender when a GPU mesh was selected; renderCubesOfBone then
     * samples bones instead of drawing them.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Non-null only during geckoGlowPass; renderCube then keeps only the cubes visible in this
     * mask.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the entity's base pose, set in render only when ground debug drawing is enabled.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    private UltimateModelRotation.Angles ultimateRotation(SpiderColossusEntity entity, float partialTick) {
        Level world = entity.level();
        long tick = world.getGameTime();
        // Rotation state is created on the first request for an entity.
        UltimateModelRotation cache = ultimateRotationCache.computeIfAbsent(entity, key -> new UltimateModelRotation());
        // Terrain pitch is resampled only when needsSample reports it for this game tick; between
        // samples, angles are read with partialTick.
        if (cache.needsSample(world, tick)) {
            double pitch = 0, yaw = 0, roll = 0;
            cache.sampleTerrainPitch(entity, world, tick, 4.0, 0.5, 40, 50, true);
            // Pitch, yaw and roll are passed to sample as zero.
            cache.sample(world, tick, pitch, yaw, roll);
        }
        return cache.withTerrainPitch(cache.angles(partialTick, true), partialTick);
    }

    private void ultimateApplyRotation(PoseStack stack, UltimateModelRotation.Angles angles, UltimateModelRotation.Pivot bodyPivot) {
        if (angles == null) return;
        // Terrain pitch rotates about the current origin before any pivot translation.
        if (angles.terrainPitch() != 0F)
            stack.mulPose(Axis.XP.rotationDegrees(angles.terrainPitch()));
        // With no body angles, the pivot translations are skipped entirely.
        if (angles.pitch() == 0F && angles.yaw() == 0F && angles.roll() == 0F) return;
        double pivotX = 0 + bodyPivot.x();
        double pivotY = 0 + bodyPivot.y();
        double pivotZ = 0 + bodyPivot.z();
        // Yaw, pitch and roll are applied in that order around the body pivot; translating back
        // afterwards keeps the pivot fixed in place.
        stack.translate(pivotX, pivotY, pivotZ);
        stack.mulPose(Axis.YP.rotationDegrees(angles.yaw()));
        stack.mulPose(Axis.XP.rotationDegrees(angles.pitch()));
        stack.mulPose(Axis.ZP.rotationDegrees(angles.roll()));
        stack.translate(-pivotX, -pivotY, -pivotZ);
    }

    @Override
    protected void applyRotations(SpiderColossusEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
        // The base rotation gets the entity's visual yaw instead of the passed body yaw.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
        ultimateApplyRotation(stack, ultimateRotation(entity, partialTick),
                ultimateRotationPivot(getGeoModel().getBakedModel(getGeoModel().getModelResource(entity))));
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderColossusEntity entity)) {
            // Other entity types get an empty, immutable map.
            return Map.of();
        }
        // This baked model supplies the hierarchy walked below, after the same pose replay as
        // ultimateSampleSeat.
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 6f * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.getVehicle() instanceof LivingEntity livingEntity) {
            bodyYaw = Mth.rotLerp(partialTick, livingEntity.yBodyRotO, livingEntity.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bedDirection = entity.getBedOrientation();
            if (bedDirection != null) {
                float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bedDirection.getStepX() * eyePosOffset, 0, -bedDirection.getStepZ() * eyePosOffset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0;
        float limbAmount = 0;
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3F;
            if (limbAmount > 1F)
                limbAmount = 1F;
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
        AnimationState<SpiderColossusEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        stack.translate(0.0F, 0.01F, 0.0F);
        var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
        var origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        // The whole-model frame is stored under MODEL_FRAME only when all its values are finite.
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // requested limits which bones are recorded; selected limits which bones are visited, so
        // ancestors of requested bones are still walked for their transforms.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                bone -> bone.getName(), bone -> bone.getChildBones());
        for (GeoBone root : sourceModel.topLevelBones()) {
            // At most 1024 entries are collected; the walk also checks this limit before each
            // bone.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin,
                    result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
            Set<?> selected) {
        // Stops at the entry cap, below depth 128, or at bones outside selected; a null selected
        // visits every bone.
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone))
            return;
        // Each push is popped in finally, so the shared stack stays balanced even if a bone
        // transform throws.
        stack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            // A null requested records every visited bone. The axes are the transformed unit
            // points minus the origin, so they include bone and model scale; under a 6× stack each
            // axis has length 6.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // The frame is taken at the pivot; undoing the pivot offset afterwards gives children
            // their parent-space origin.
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

    private float ultimateVisualYaw(SpiderColossusEntity entity, float partialTick, float vanillaYaw) {
        // Yaw is delegated to the entity, which receives the vanilla yaw as input.
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderColossusEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
            int overlay, int color) {
        // The outer capture is restored in finally, so a nested render cannot leave its capture
        // behind.
        var previous = gpuCapture;
        gpuCapture = null;
        try {
            // A capture is tried only on the first pass with a render type. Alpha comes from the
            // top byte: 0x80FFFFFF gives 128/255 ≈ 0.502.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
                    color);
            // Submission follows super so every bone has been sampled. Channels unpack from ARGB:
            // 0xFF336699 gives red 0x33 = 51/255 = 0.2.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f,
                        (color >>> 24) / 255f);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        // While capturing, bones feed the GPU mesh and no vertices are written.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // With Iris entity buffers and no glow mask, CubeGeometrySupport may draw the whole bone;
        // if it returns false, the base path runs.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (raw instanceof SpiderColossusEntity entity) {
            // Bounds scale uniformly by 6 × preview scale × native scale; other entity types get
            // three zeros.
            double scale = 6 * entity.geckoPreviewScale();
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
                    scale * entity.getScale(), scale * entity.getScale());
        }
        return new double[3];
    }

    /**
     * Runs draw with texture as the active glow mask and restores the previous mask even if draw
     * throws, so nested passes unwind correctly.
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
    public void render(SpiderColossusEntity entity, float yaw, float partial, PoseStack stack,
            MultiBufferSource buffers, int light) {
        // The previous debug state is saved and restored in finally, so renders nested inside this
        // one cannot leak their values out.
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // Inverting the entry pose lets later bone poses be expressed relative to the
                // entity's render origin. That origin is the interpolated position plus the render
                // offset.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
                        Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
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
    public void renderRecursively(PoseStack stack, SpiderColossusEntity entity, GeoBone bone, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay,
            int colour) {
        // Markers are drawn only on first passes with debugging active, and only for bones
        // AnimationGroundSupport asks for.
        if (!rerender && geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack copies the current pose, so the bone transforms applied for the
            // marker leave the real stack untouched.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Inverse × bone pose yields the bone pivot relative to the render origin; adding
            // geckoGroundDrawOrigin gives its world position.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
                    .transformPosition(new Vector3f());
            net.minecraft.world.phys.Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay,
                colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, cubes not visible in the mask are skipped; otherwise
        // CubeGeometrySupport may handle the cube before the base renderer.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
