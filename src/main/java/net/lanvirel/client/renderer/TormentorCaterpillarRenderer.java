/*
 * Renders a GeckoLib caterpillar at a fixed sevenfold scale and also gives other systems per-bone
 * world frames and default bounds. geckoRendererBones rebuilds the pose the draw path would use
 * (scale, sleep offset, body rotation, animation state), runs the model's animations, then walks
 * the bone tree recording an origin and three axis vectors per requested bone. While drawing,
 * render, actuallyRender and geckoGlowPass each save a field, set it for the call and restore it
 * in finally, so nested calls see their own value. renderCubesOfBone, renderRecursively and
 * renderCube read those fields to send cubes to a GPU mesh capture, draw ground debug markers, or
 * skip cubes outside a glow mask.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.lanvirel.entity.model.TormentorCaterpillarModel;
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

public class TormentorCaterpillarRenderer extends GeoEntityRenderer<TormentorCaterpillarEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Set only inside actuallyRender; while non-null, bone cubes are sampled into the GPU mesh
     * instead of being written as vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only inside geckoGlowPass; while non-null, renderCube drops cubes the mask hides and
     * renderCubesOfBone skips its bone-level geometry shortcut.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render entry, non-null only while ground debug drawing is on; it maps
     * bone matrices back into that entry space.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset, paired with the inverse above.
     */
    private Vec3 geckoGroundDrawOrigin;
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types get an empty map.
        if (!(rawEntity instanceof TormentorCaterpillarEntity entity)) {
            return Map.of();
        }
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // Same 7x times preview scale that preScale applies; a NaN or infinite preview scale
        // returns an empty map.
        float visualScale = 7f * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // On a living vehicle the body follows the vehicle and the head offset is clamped to ±85°;
        // past 50° (2500 = 50²) the body turns 20% toward the head. Example: head 100, vehicle
        // body 0 gives clamped 85, body 15, then +17 = 32, net head yaw 68.
        if (shouldSit && (entity.getVehicle() instanceof LivingEntity vehicle)) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted against the bed direction by eye height minus 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // tickCount + partialTick serves as the age in ticks.
        this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0;
        float limbAmount = 0;
        // Limb values stay zero when sitting or dead, which also forces moving to false.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            limbAmount = Math.min(1f, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving needs the mean of |x| and |z| speed at or above the motion threshold and a
        // nonzero limb amount.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
        AnimationState<TormentorCaterpillarEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        // Poses the baked bones, so it must run before the walk below or frames would show the
        // previous pose.
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
        // The 0.01 lift is applied before any frame is read, so the model frame includes it too.
        stack.translate(0.0F, 0.01F, 0.0F);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The stack starts at identity, so frames are world-axis offsets added to this
        // interpolated position.
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The selected set limits which subtrees are walked; the requested set limits which bones
        // get entries.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Entry count is capped at 1024 here and again inside the walk.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Returns an unmodifiable copy of the collected frames.
        return Map.copyOf(result);
    }
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
            Set<?> selected) {
        // Stops at 1024 entries, depth above 128, or a bone outside a non-null selected set;
        // skipping a bone also skips its whole subtree.
        if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
            return;
        stack.pushPose();
        try {
            // Same transform order as the diagnostic in renderRecursively: move to bone, to pivot,
            // rotate, scale.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                // Each axis is the image of a unit vector minus the image of the origin, so it
                // carries rotation and scale; with total scale 7 and bone scale 1 each axis has
                // length 7.
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                // Frames with non-finite parts are left out.
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Children inherit this bone's pose with the pivot offset removed.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // Popping in finally keeps the caller's stack balanced even if a transform or
            // recursion throws.
            stack.popPose();
        }
    }
    public TormentorCaterpillarRenderer(EntityRendererProvider.Context context) {
        super(context, new TormentorCaterpillarModel());
        this.shadowRadius = 3f;
    }
    @Override
    public RenderType getRenderType(TormentorCaterpillarEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities use the superclass choice; otherwise cutout with no culling on the
        // renderer's own texture, not the passed one.
        if (animatable.isInvisible()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, TormentorCaterpillarEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        // Helper bones are hidden on every pre-render so they never draw.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // Width and height scale are reset to 7 on each call.
        float scale = 7f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // Preview scale is applied only on the first pass, so re-render passes don't compound it.
        if (!isReRender && previewScale != 1)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(TormentorCaterpillarEntity animatable) {
        // Zero keeps the body from tipping over on death.
        return 0;
    }

    @Override
    public void actuallyRender(PoseStack stack, TormentorCaterpillarEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
            float partial, int light, int overlay, int color) {
        // The previous capture is restored in finally, so a nested actuallyRender cannot leave its
        // capture behind.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Alpha comes from the top byte of color, e.g. 0x80 gives 128/255 ≈ 0.50.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = this.getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // After the superclass walk has sampled every bone, the mesh is submitted with
            // unpacked ARGB; 0xFF336699 gives r 0.2, g 0.4, b 0.6, a 1.0. A buffers object that is
            // not a BufferSource throws on the cast.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F,
                        (color >>> 24) / 255F);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        // With a capture active the cubes are only sampled at the current pose; no vertices are
        // emitted.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The bone-level path runs only with Iris entity buffers and no glow mask, and falls back
        // when it returns false.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entities get three zeros.
        if (!(raw instanceof TormentorCaterpillarEntity entity))
            return new double[3];
        // Uniform scale is 7 × preview × entity scale, the same product as geckoRendererBones;
        // preview 1 and entity scale 0.5 give 3.5.
        double scale = 7.0 * entity.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Sets the mask for the duration of draw and restores the outer one even if draw throws, so
     * nested passes unwind correctly.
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
    public void render(TormentorCaterpillarEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // Copied first because JOML invert changes the matrix in place and would corrupt
                // the live pose.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                // Render offset is added so the origin matches the position the pose stack was
                // translated to.
                geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
                        .add(getRenderOffset(entity, partial));
            } else {
                // Cleared explicitly so markers stay off even when an outer render had set these
                // fields.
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
    public void renderRecursively(PoseStack stack, TormentorCaterpillarEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
            float partial, int light, int overlay, int colour) {
        // Markers are drawn only on the first pass, when ground drawing is on, and for bones the
        // support class picks.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack seeded with the current pose lets the bone transforms be applied
            // without touching the live stack.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Multiplying by the render-entry inverse cancels everything applied before render,
            // leaving the bone pivot relative to the entity's render origin.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // Under a glow mask, cubes it hides are skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // The custom cube path is tried first; the superclass draws only when it returns false.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
