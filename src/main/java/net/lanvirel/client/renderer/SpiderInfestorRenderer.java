/*
 * Draws the spider infestor with GeckoLib at 7.5 times model size and, apart from drawing,
 * rebuilds the animated pose without drawing so it can report world-space bone frames and default
 * bounds. During a draw, bone geometry may be collected into an AnimatedWorldMesh capture and
 * submitted in one call. Otherwise cubes are drawn through CubeGeometrySupport or the superclass.
 * Four fields hold per-draw state: the mesh capture, the glow mask and the two ground-debug
 * values. Each is saved at entry and restored in a finally block, so a nested call cannot leave
 * another call's value behind.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderInfestorEntity;
import net.lanvirel.entity.model.SpiderInfestorModel;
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

public class SpiderInfestorRenderer extends GeoEntityRenderer<SpiderInfestorEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource
{
    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Non-null only while geckoGlowPass runs its draw; renderCube then skips cubes that
     * GlowMaskSupport reports as not visible for this texture.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Set only while render runs with ground debug drawing enabled; renderRecursively uses both
     * values to turn a bone pose into world coordinates.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public SpiderInfestorRenderer(EntityRendererProvider.Context context)
    {
        super(context, new SpiderInfestorModel());
        this.shadowRadius = 3f;
    }

    @Override
    public RenderType getRenderType(SpiderInfestorEntity animatable, ResourceLocation texture, MultiBufferSource buffersource, float partialTick)
    {
        // Invisible entities keep the superclass choice; otherwise the texture argument is ignored
        // and the location is fetched again for a cutout, no-cull type.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, buffersource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderInfestorEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour)
    {
        // These helper bones are hidden on every pass so they are never drawn.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // This 7.5 must match the factor in geckoRendererBones and geckoRendererDefaultBounds, or
        // the reported frames and bounds drift away from the drawn model.
        float scaleFactor = 7.5f;
        this.scaleHeight = scaleFactor;
        this.scaleWidth = scaleFactor;
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale is skipped on re-render passes and when it is exactly 1.
        if (!isReRender && previewScale != 1.0F)
        {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(SpiderInfestorEntity animatable)
    {
        // Zero keeps the body upright while dying instead of tipping it over.
        return 0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick)
    {
        if (!(rawEntity instanceof SpiderInfestorEntity entity))
        {
            return Map.of();
        }
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // For example, a preview scale of 0.5 gives 3.75; a NaN or infinite result returns an
        // empty map before any transform is applied.
        float visualScale = 7.5f * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale))
        {
            return Map.of();
        }
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // While riding a living vehicle, the body yaw comes from the vehicle and the head offset
        // is clamped to ±85°. Past 50° (2500 = 50²) the body turns 20% further toward the head.
        // Example: head 100°, vehicle body 0° gives clamped 85, body 15, then 15 + 17 = 32, so
        // netHeadYaw is 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle)
        {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
            {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING)
        {
            // A sleeping entity is shifted against the bed direction by standing eye height minus
            // 0.1.
            Direction bed = entity.getBedOrientation();
            if (bed != null)
            {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // This goes through the override below, so the frames use the same visual yaw as the drawn
        // model.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb values stay zero while riding or dead; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive())
        {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
            {
                limbSwing *= 3.0F;
            }
            limbAmount = Math.min(1.0F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving means the mean of |x| and |z| velocity reaches the threshold and limbs are
        // moving. For example, velocity (0.1, 0, 0.04) gives 0.07.
        boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity)
                && limbAmount != 0.0F;
        AnimationState<SpiderInfestorEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        // handleAnimations writes this frame's transforms into the baked model's bones, so it must
        // run before the walk below reads them.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        // Applied after animation but before any frame is read, so every reported frame includes
        // this 0.01 lift.
        stack.translate(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Interpolated world position; each frame's position is its pose-space offset added to
        // this point.
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
        {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        // A null set disables its filter in the walk; otherwise the walk skips bones outside
        // selected and records only requested names.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(),
                requested,
                bone -> bone.getName(),
                bone -> bone.getChildBones());
        for (GeoBone root : sourceModel.topLevelBones())
        {
            // At most 1024 frames are collected; the walk checks the same cap.
            if (result.size() >= 1024)
            {
                break;
            }
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk with a 128-level depth limit. Each bone pushes a pose and applies
     * GeckoLib's translate, pivot, rotate and scale steps. It records a frame if requested, then
     * moves back off the pivot so children inherit the parent's transform. The finally block pops
     * the pose even if a child throws.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
                                      Map<String, GeckoRendererBoneFrame> result, int depth,
                                      Set<String> requested, Set<?> selected)
    {
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone))
        {
            return;
        }
        stack.pushPose();
        try
        {
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName()))
            {
                // Axes are the transformed unit points minus the transformed origin, so they carry
                // rotation and scale; under a pure 7.5 scale each axis has length 7.5. Frames with
                // non-finite values are dropped.
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                {
                    result.put(bone.getName(), frame);
                }
            }
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones())
            {
                if (result.size() >= 1024)
                {
                    return;
                }
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        }
        finally
        {
            stack.popPose();
        }
    }

    private float ultimateVisualYaw(SpiderInfestorEntity entity, float partialTick, float vanillaYaw)
    {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderInfestorEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale)
    {
        // Replaces the body yaw with the entity's sampled visual yaw for both drawing and
        // geckoRendererBones.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderInfestorEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color)
    {
        // The previous capture is saved and this one starts null, so a nested call neither sees
        // nor clobbers an outer capture.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try
        {
            // Capture is tried only on the first pass with a non-null type. Alpha is the top byte:
            // 0x80FFFFFF gives 128/255 ≈ 0.502.
            if (!reRender && AnimatedWorldMesh.available() && type != null)
            {
                ResourceLocation texture = getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
                        (color >>> 24) / 255.0F);
                if (mesh != null)
                {
                    // The flag is true only when the type equals the translucent type built for
                    // this same texture.
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
                }
            }
            // While a capture is set, the superclass bone walk reaches renderCubesOfBone, which
            // samples each bone instead of emitting vertices. The capture is then submitted once
            // with the colour split into channels: 0xFF336699 gives r 0.2, g 0.4, b 0.6 and a 1.0.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            if (gpuCapture != null)
            {
                gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay,
                        ((color >> 16) & 0xff) / 255.0F,
                        ((color >> 8) & 0xff) / 255.0F,
                        (color & 0xff) / 255.0F,
                        (color >>> 24) / 255.0F);
            }
        }
        finally
        {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color)
    {
        if (gpuCapture != null)
        {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The Iris bone path is used only outside glow passes and only when CubeGeometrySupport
        // reports it handled the bone; otherwise drawing falls through to the per-cube default.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
        {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw)
    {
        // Other entity types get a zero-filled three-element array.
        if (!(raw instanceof SpiderInfestorEntity entity))
        {
            return new double[3];
        }
        // Uses the same 7.5 × preview factor as geckoRendererBones, times the entity scale on each
        // axis.
        double scale = 7.5D * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(
                ModelBoundsSupport.model(model),
                scale * entity.getScale(),
                scale * entity.getScale(),
                scale * entity.getScale());
    }

    /**
     * The mask is active only for the duration of draw and is restored even on an exception, so
     * nested passes unwind correctly.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw)
    {
        ResourceLocation before = geckoGlowMask;
        try
        {
            geckoGlowMask = texture;
            draw.run();
        }
        finally
        {
            geckoGlowMask = before;
        }
    }

    @Override
    public void render(SpiderInfestorEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light)
    {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try
        {
            if (AnimationGroundSupport.debugDrawEnabled(entity))
            {
                // The inverse of the pose at render entry lets renderRecursively strip the
                // camera-relative part from a bone pose.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(
                    Mth.lerp(partial, entity.xOld, entity.getX()),
                    Mth.lerp(partial, entity.yOld, entity.getY()),
                    Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
            }
            else
            {
                // Clearing both fields turns off the marker step in renderRecursively for this
                // draw.
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            super.render(entity, yaw, partial, stack, buffers, light);
        }
        finally
        {
            geckoGroundDrawInverse = beforeInverse;
            geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack stack, SpiderInfestorEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour)
    {
        // Markers are drawn only on the first pass. The bone transforms are applied to a copy of
        // the current pose, using the same steps as geckoRendererWalk, so the real stack is left
        // untouched.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName()))
        {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Multiplying the entry inverse by the bone pose leaves the bone pivot relative to the
            // entity's render position; adding the stored origin gives world coordinates.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
                    .transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color)
    {
        // During a glow pass, cubes the mask marks as not visible are skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
        {
            return;
        }
        // A true return means CubeGeometrySupport already drew the cube, so the default path is
        // skipped.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
        {
            return;
        }
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
