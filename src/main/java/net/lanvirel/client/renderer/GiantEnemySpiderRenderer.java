/*
 * Renders the spider as a GeckoLib entity at twenty times model scale with a cutout texture and
 * one extra render layer, and answers bone-frame and bounds queries without drawing.
 * geckoRendererBones rebuilds the pose and animation state that a render would use, then walks the
 * bone tree to report each bone's world-space origin and axes. Four fields carry state into the
 * per-bone and per-cube hooks for the length of one call: a GPU mesh capture, a glow-mask texture
 * and a debug ground-draw transform. Each field is saved on entry and restored in a finally block,
 * so nested or failing calls leave the outer value in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.lanvirel.entity.layer.GiantEnemySpiderLayer;
import net.lanvirel.entity.model.GiantEnemySpiderModel;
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

public class GiantEnemySpiderRenderer extends GeoEntityRenderer<GiantEnemySpiderEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Non-null only during geckoGlowPass; renderCube then drops cubes that GlowMaskSupport reports
     * as not visible, and renderCubesOfBone skips the CubeGeometrySupport bone path.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose matrix at render entry, set only when ground debug drawing is enabled;
     * renderRecursively uses it to turn bone transforms into offsets from the entity's render
     * position.
     */
    private org.joml.Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset; bone offsets are added to it to get world
     * coordinates.
     */
    private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

    public GiantEnemySpiderRenderer(EntityRendererProvider.Context context) {
        super(context, new GiantEnemySpiderModel());
        this.shadowRadius = 1f;
        this.addRenderLayer(new GiantEnemySpiderLayer(this));
    }

    @Override
    public RenderType getRenderType(GiantEnemySpiderEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the superclass choice; visible ones always get the cutout,
        // no-cull type for this entity's texture.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack matrixStack, GiantEnemySpiderEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Both helper bones are hidden again before every render, so they are never drawn.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // The superclass applies scaleWidth and scaleHeight; geckoRendererBones and
        // geckoRendererDefaultBounds repeat the same factor of 20 and must stay in step with it.
        float scale = 20f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // Only the primary pass multiplies in the preview scale, so re-render passes do not apply
        // it a second time.
        if (!isReRender && previewScale != 1f)
            matrixStack.scale(previewScale, previewScale, previewScale);
        super.preRender(matrixStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected float getDeathMaxRotation(GiantEnemySpiderEntity entity) {
        // Zero keeps the model from tilting sideways while the death animation plays.
        return 0f;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof GiantEnemySpiderEntity entity))
            return Map.of();
        var bakedModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack pose = new PoseStack();
        // A NaN or infinite preview scale makes every frame meaningless, so the query returns an
        // empty map instead.
        float scale = 20f * entity.geckoPreviewScale();
        if (!Float.isFinite(scale))
            return Map.of();
        pose.scale(scale, scale, scale);
        boolean sitting = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float entityYaw = headYaw - bodyYaw;
        // When riding a living vehicle, body yaw follows the vehicle and the head offset is
        // clamped to ±85°. Example: head 100°, vehicle body 0° gives delta 85 and body 15; since
        // 85² exceeds 2500 (|delta| over 50), body gains 17 to reach 32, so entityYaw is 68.
        if (sitting && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float yawDelta = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - yawDelta;
            if (yawDelta * yawDelta > 2500f)
                bodyYaw += yawDelta * 0.2f;
            entityYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted toward its bed direction by its standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float eye = entity.getEyeHeight(Pose.STANDING) - 0.1f;
                pose.translate(-bed.getStepX() * eye, 0f, -bed.getStepZ() * eye);
            }
        }
        float entityScale = entity.getScale();
        pose.scale(entityScale, entityScale, entityScale);
        applyRotations(entity, pose, entity.tickCount + partialTick, bodyYaw, partialTick, entityScale);
        float limbSwing = 0f;
        float limbSwingAmount = 0f;
        // Limb swing stays zero while riding or dead; a baby's swing position runs three times
        // faster, and swing amount is capped at 1.
        if (!sitting && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3f;
            limbSwingAmount = Math.min(1f, limbSwingAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
        // Movement counts when the mean of |vx| and |vz| reaches the threshold and legs are
        // swinging; vx 0.03 and vz 0.01 give 0.02.
        boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f) >= getMotionAnimThreshold(entity) && limbSwingAmount != 0f;
        AnimationState<GiantEnemySpiderEntity> state = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Yaw and pitch are negated before they are handed to the model data.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(sitting, entity.isBaby(), -entityYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        // Running the animation handlers poses the bones, so the walk below reads the animated
        // transforms rather than the rest pose.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        // This small lift is applied after the model frame's pose but before the bone frames, so
        // bone frames sit 0.01 above the model frame.
        pose.translate(0, 0.01f, 0);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(pose, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // The walk treats a null index as no pruning and a null request set as recording every
        // bone it visits.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<software.bernie.geckolib.cache.object.GeoBone> index = GeckoRendererSources.selectedHierarchy(bakedModel.topLevelBones(), requested, bone -> bone.getName(),
                software.bernie.geckolib.cache.object.GeoBone::getChildBones);
        for (var bone : bakedModel.topLevelBones()) {
            // The same 1024-frame cap is checked here and inside the walk, so a wide tree stops as
            // soon as the map is full.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(pose, bone, origin, result, 0, requested, index);
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so callers
        // should look bones up by name.
        return Map.copyOf(result);
    }

    // Collects bone frames depth-first, capped at 1024 frames and a depth of 128.
    private static void geckoRendererWalk(PoseStack pose, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> out, int depth, Set<String> requested, Set<?> index) {
        if (out.size() >= 1024 || depth > 128 || index != null && !index.contains(bone))
            return;
        // Push and pop in try/finally keep the shared PoseStack balanced even if a bone transform
        // throws.
        pose.pushPose();
        try {
            // These four steps match GeckoLib's per-bone render order, so the frames line up with
            // the drawn geometry.
            RenderUtil.translateMatrixToBone(pose, bone);
            RenderUtil.translateToPivotPoint(pose, bone);
            RenderUtil.rotateMatrixAroundBone(pose, bone);
            RenderUtil.scaleMatrixForBone(pose, bone);
            if (requested == null || requested.contains(bone.getName())) {
                var mat = pose.last().pose();
                // Axes are images of the unit vectors minus the image of the origin, so they carry
                // rotation and scale. If the origin maps to (1,2,3) and (1,0,0) maps to (1,2,3.5),
                // the x axis is (0,0,0.5).
                Vector3f p = mat.transformPosition(new Vector3f());
                Vector3f x = mat.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = mat.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = mat.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    out.put(bone.getName(), frame);
            }
            // Undoing the pivot offset before the children matches rendering, so each child starts
            // from its parent's bone space.
            RenderUtil.translateAwayFromPivotPoint(pose, bone);
            for (var child : bone.getChildBones()) {
                if (out.size() >= 1024)
                    break;
                geckoRendererWalk(pose, child, origin, out, depth + 1, requested, index);
            }
        } finally {
            pose.popPose();
        }
    }


    @Override
    public void actuallyRender(PoseStack poseStack, GiantEnemySpiderEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The outer capture is cleared so that hooks reached during this call never sample into
        // it, and it is restored in the finally block.
        var previous = gpuCapture;
        gpuCapture = null;
        try {
            // The mesh path is tried only on the primary pass; alpha comes from the top byte of
            // the ARGB colour.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                var texture = getTextureLocation(animatable);
                var mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255f);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            // Submission runs after super so that every bone has been sampled first; 0xFF808080
            // unpacks to alpha 1 and red, green and blue of about 0.502 each.
            if (gpuCapture != null)
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, (colour >> 16 & 255) / 255f, (colour >> 8 & 255) / 255f, (colour & 255) / 255f,
                        (colour >>> 24) / 255f);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        // With Iris entity buffers and no glow pass active, a true result from
        // CubeGeometrySupport.renderBone means the bone was drawn there and the default path is
        // skipped.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Any other entity type gets three zero bounds.
        if (!(raw instanceof GiantEnemySpiderEntity entity))
            return new double[3];
        double scale = 20.0 * entity.geckoPreviewScale();
        var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // The model bounds are scaled by 20 × preview scale × entity scale on every axis; preview
        // 1 and entity scale 0.5 give 10.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Sets the mask only while draw runs and restores the previous mask even on exception, so glow
     * passes can nest.
     */
    public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
        var previous = geckoGlowMask;
        try {
            geckoGlowMask = texture;
            draw.run();
        } finally {
            geckoGlowMask = previous;
        }
    }

    @Override
    public void render(GiantEnemySpiderEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        var previousInverse = geckoGroundDrawInverse;
        var previousOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse is taken before any super transforms, so multiplying it by a later
                // bone matrix gives the bone position relative to the entity's render origin.
                geckoGroundDrawInverse = new org.joml.Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
            } else {
                // Clearing the fields keeps values from an outer render from reaching this
                // entity's bones.
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            geckoGroundDrawInverse = previousInverse;
            geckoGroundDrawOrigin = previousOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, GiantEnemySpiderEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Bone transforms are applied to a separate stack seeded from the current matrix, so the
        // real stack is left untouched for super.
        if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
            var translated = new PoseStack();
            translated.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(translated, bone);
            RenderUtil.translateToPivotPoint(translated, bone);
            RenderUtil.rotateMatrixAroundBone(translated, bone);
            RenderUtil.scaleMatrixForBone(translated, bone);
            var local = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(translated.last().pose()).transformPosition(new org.joml.Vector3f());
            var world = geckoGroundDrawOrigin.add(local.x, local.y, local.z);
            AnimationGroundSupport.debugDraw(animatable, bone.getName(), world.x, world.y, world.z, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // During a glow pass, hidden cubes are skipped; a true result from
        // CubeGeometrySupport.render means the cube was already drawn.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
