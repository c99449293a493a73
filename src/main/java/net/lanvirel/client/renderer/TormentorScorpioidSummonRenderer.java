/*
 * Draws the summon entity through GeckoLib at five times model scale, and also reports bone frames
 * and default bounds to other code through two source interfaces. geckoRendererBones rebuilds
 * off-screen the pose the renderer would use (scale, sitting and sleeping offsets, rotations,
 * animation state) and walks the bone tree to record each requested bone's world origin and axes.
 * During drawing, render, actuallyRender and geckoGlowPass each set instance fields for one call
 * and restore the earlier values in finally blocks. renderRecursively, renderCubesOfBone and
 * renderCube read those fields to draw ground debug markers, sample bones into a GPU mesh, or
 * filter cubes by a glow mask.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.lanvirel.entity.layer.TormentorScorpioidSummonLayer;
import net.lanvirel.entity.model.TormentorScorpioidSummonModel;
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

public class TormentorScorpioidSummonRenderer extends GeoEntityRenderer<TormentorScorpioidSummonEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only while actuallyRender draws a first pass that selected a mesh;
     * renderCubesOfBone then samples bones into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only inside geckoGlowPass; renderCube drops cubes not visible under this mask, and
     * renderCubesOfBone skips the whole-bone geometry shortcut while it is set.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render entry, set only while ground debug drawing is on;
     * renderRecursively uses it to turn a bone matrix back into an offset from the entity origin.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public TormentorScorpioidSummonRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new TormentorScorpioidSummonModel());
        this.shadowRadius = 2F;

        this.addRenderLayer(new TormentorScorpioidSummonLayer(this));
    }

    @Override
    public RenderType getRenderType(TormentorScorpioidSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the parent's choice; visible ones always get a translucent type
        // built from the entity's own texture, not the texture argument.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, TormentorScorpioidSummonEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {

        // These helper bones are hidden so they never draw.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // The parent applies scaleHeight and scaleWidth; the same 5.0 factor is repeated in
        // geckoRendererBones and geckoRendererDefaultBounds, so a change here must be mirrored
        // there.
        float scale = 5.0F;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // Skipped on re-render passes so the factor is applied once per draw rather than per pass.
        if (!isReRender && previewScale != 1.0F)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(TormentorScorpioidSummonEntity animatable) {
        // Zero keeps the body upright while dying instead of tipping it over.
        return 0f;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof TormentorScorpioidSummonEntity entity)) return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // Mirrors preRender's scale: a preview scale of 0.4 gives 5.0 × 0.4 = 2.0; a NaN or
        // infinite result returns an empty map.
        float visualScale = 5.0F * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // On a living vehicle the body follows the vehicle's yaw and the head offset is clamped to
        // ±85; past 50 degrees (2500 = 50²) the body turns a further 20% of the offset. Example:
        // head 100, vehicle 0 gives clamped 85, body 15 + 17 = 32, net head yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted against the bed direction by its standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // Goes through the override below, so bone frames use the same sampled yaw as the drawn
        // model.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0;
        float limbAmount = 0;
        // Limb motion is left at zero when sitting or dead; a baby's swing is tripled and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3;
            limbAmount = Math.min(1, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving means the mean of |vx| and |vz| reaches the threshold with nonzero limb amount;
        // vx 0.02, vz 0 gives 0.01.
        boolean moving = (((float) (Math.abs(velocity.x) + Math.abs(velocity.z))) / 2) >= getMotionAnimThreshold(entity) && limbAmount != 0;
        AnimationState<TormentorScorpioidSummonEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        // State data is filled in before handleAnimations, so the controllers see it when posing
        // bones for this partial tick.
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        stack.translate(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Frames with non-finite values are dropped rather than stored.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Caps the result at 1024 entries across all roots.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap insertion order is not kept.
        return Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<GeoBone> selected) {
        // Stops at 1024 entries or past depth 128; a bone outside a non-null selected set prunes
        // its whole subtree.
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone)) return;
        // Push and pop in a finally block keep the shared stack balanced even on the early return
        // at the cap.
        stack.pushPose();
        try {
            // Same transform order as GeckoLib's own drawing; the frame is read while still at the
            // pivot, so p is the pivot point in world space relative to origin.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // Axes are images of the unit vectors minus p, so they keep scale: at visual scale
                // 2 an unscaled bone yields axes of length 2.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x(), p.y(), p.z()),
                        new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
                        new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()),
                        new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Undone before the children, matching GeckoLib's recursion so child frames line up
            // with the drawn model.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    // Body yaw used for rendering, as sampled by the entity from the vanilla yaw.
    private float ultimateVisualYaw(TormentorScorpioidSummonEntity entity, float partialTick, float vanillaYaw) {
        return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
    }

    @Override
    protected void applyRotations(TormentorScorpioidSummonEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
        // Replaces the body yaw with the entity's sampled visual yaw before the parent rotates the
        // stack.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack stack, TormentorScorpioidSummonEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The earlier capture is saved and restored in finally, so a nested call cannot leave
        // another call's capture behind; re-render passes run with none and draw normally.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                // Alpha comes from the top byte: 0x80FFFFFF gives 128/255 ≈ 0.50.
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // Submitted after the parent's pass, once every bone has been sampled; the ARGB colour
            // 0xFF336699 unpacks to r 0.2, g 0.4, b 0.6, a 1.0.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        // While capturing, bones are sampled and no vertices are written.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // With Iris entity buffers and no glow pass active, the whole bone is tried at once; false
        // falls through to the per-cube path.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get a zero-length three-element array.
        if (!(raw instanceof TormentorScorpioidSummonEntity entity)) return new double[3];
        double scale = 5.0D * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // One factor, 5 × preview scale × native scale, is applied to all three axes.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Sets the glow mask only for the duration of draw and restores the earlier mask even if draw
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
    public void render(TormentorScorpioidSummonEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // Later bone matrices multiplied by this inverse give offsets in the entry frame;
                // the origin includes the render offset so markers line up with the drawn model.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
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
    public void renderRecursively(PoseStack stack, TormentorScorpioidSummonEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // Markers are drawn only on first passes and only for bones the support class names.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack is used so the real one is not changed by the bone transforms.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Inverse times bone pose maps the bone pivot into the entry frame, and that point is
            // added to the world origin.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x(), point.y(), point.z());
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, cubes not visible under the mask are skipped.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // True means the support class already drew the cube.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }

}
