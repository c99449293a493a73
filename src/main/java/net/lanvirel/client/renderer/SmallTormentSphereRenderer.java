/*
 * Draws the small torment sphere entity through GeckoLib and also reports per-bone world-space
 * frames and default bounds through two interfaces. A frame starts at render, which may record
 * data for ground debug markers. GeckoLib then calls preRender, actuallyRender, renderRecursively,
 * renderCubesOfBone and renderCube in turn. Three kinds of mutable state (gpuCapture,
 * geckoGlowMask and the ground-draw pair) pass context from an outer call down to the per-bone and
 * per-cube calls. Each outer method restores the previous value in a finally block, so nested or
 * failing draws leave it unchanged. geckoRendererBones replays the animation and bone transforms
 * on a fresh PoseStack, apart from the real draw.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SmallTormentSphereEntity;
import net.lanvirel.entity.layer.SmallTormentSphereLayer;
import net.lanvirel.entity.model.SmallTormentSphereModel;
import net.lanvirel.procedures.SmallTormentSphereEntityVisualScaleProcedure;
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

public class SmallTormentSphereRenderer extends GeoEntityRenderer<SmallTormentSphereEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * When non-null, renderCubesOfBone samples each bone into this capture instead of emitting
     * vertices; it is set only for the span of one actuallyRender.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set by geckoGlowPass while its draw runs; when non-null, renderCube drops cubes not visible
     * under this mask and renderCubesOfBone skips the CubeGeometrySupport bone shortcut.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose matrix at render entry, used to turn a bone matrix into an offset from
     * the entity's render origin; null when ground debug drawing is off.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset; the bone offset is added to it to get a
     * world point.
     */
    private Vec3 geckoGroundDrawOrigin;
    public SmallTormentSphereRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SmallTormentSphereModel());
        this.shadowRadius = 0;
        this.addRenderLayer(new SmallTormentSphereLayer(this));
    }

    @Override
    public RenderType getRenderType(SmallTormentSphereEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep GeckoLib's choice; otherwise the type is cutout without
        // back-face culling, built from getTextureLocation rather than the texture argument.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }


    @Override
    public void preRender(PoseStack poseStack, SmallTormentSphereEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Helper bones are hidden so they are never drawn.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        {
            SmallTormentSphereEntity e = animatable;
            e.level();
            e.getX();
            e.getY();
            e.getZ();
            // The procedure's scale feeds both GeckoLib scale fields, so the preview scale below
            // multiplies on top of it.
            float s = (float) SmallTormentSphereEntityVisualScaleProcedure.execute(e);
            this.scaleHeight = s;
            this.scaleWidth = s;
        }
        float previewScale = animatable.geckoPreviewScale();
        // Skipped on re-renders, so the preview factor is applied only on the first pass through
        // this stack rather than compounded (0.5 twice would give 0.25).
        if (!isReRender && previewScale != 1.0F)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, colour);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTick) {
        if (!(raw instanceof SmallTormentSphereEntity entity))
            return Map.of();
        BakedGeoModel baked = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack pose = new PoseStack();
        // Combines procedure scale and preview scale; a NaN or infinite result yields no frames at
        // all.
        float visualScale = (float) SmallTormentSphereEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale))
            return Map.of();
        pose.scale(visualScale, visualScale, visualScale);
        boolean sitting = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // Riding a living vehicle makes the body follow the vehicle's yaw, with the head offset
        // clamped to ±85°, and past 50° (2500 = 50²) the body turns a further 20% of that offset.
        // Example: head 100°, vehicle 0° gives clamped 85, body 15, then body 32 and netHeadYaw
        // 68.
        if (sitting && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted along its bed direction by standing eye height minus 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float height = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                pose.translate(-bed.getStepX() * height, 0.0F, -bed.getStepZ() * height);
            }
        }
        // The entity's own scale is applied after the visual scale and is also passed to
        // applyRotations.
        float onlyScale = entity.getScale();
        pose.scale(onlyScale, onlyScale, onlyScale);
        applyRotations(entity, pose, entity.tickCount + partialTick, bodyYaw, partialTick, onlyScale);
        float limbSwing = 0.0F;
        float limbSwingAmount = 0.0F;
        // Limb swing stays zero while riding or dead; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!sitting && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            limbSwingAmount = Math.min(1.0F, limbSwingAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 movement = entity.getDeltaMovement();
        // Passed as GeckoLib's moving flag: the mean absolute horizontal velocity must reach the
        // threshold and limb swing amount must be nonzero.
        boolean onGround = ((float) (Math.abs(movement.x) + Math.abs(movement.z)) / 2.0F >= getMotionAnimThreshold(entity))
                && limbSwingAmount != 0.0F;
        AnimationState<SmallTormentSphereEntity> animationState = new AnimationState<>(
                entity, limbSwing, limbSwingAmount, partialTick, onGround);
        // These data tickets mirror a normal GeckoLib render, so the controllers produce the same
        // bone transforms; handleAnimations writes them into the bones of the baked model.
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(sitting, entity.isBaby(), -netHeadYaw,
                        -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
        getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState, partialTick);
        pose.translate(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
        // Frame positions are this interpolated world origin plus the model-space offset from the
        // pose, which starts as identity with no camera transform.
        Vec3 worldOrigin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        // The model frame is stored only when all its values are finite.
        GeckoRendererBoneFrame root = GeckoRendererSources.modelFrame(pose, worldOrigin);
        if (root.finite())
            frames.put(GeckoRendererSources.MODEL_FRAME, root);
        Set<String> requested = GeckoRendererSources.requestedBones(raw);
        // requestedBones and selectedHierarchy together limit which bones the walk visits and
        // which it records.
        Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(baked.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone bone : baked.topLevelBones()) {
            // The frame map is capped at 1024 entries, here and inside the walk.
            if (frames.size() >= 1024)
                break;
            geckoRendererWalk(pose, bone, worldOrigin, frames, 0, requested, selectedBones);
        }
        return Map.copyOf(frames);
    }

    /**
     * Depth-first walk that applies GeckoLib's bone transform order and records, for each
     * requested bone, its world position and three axis vectors. The axis vectors are the images
     * of the unit axes minus the image of the origin, so they carry scale: a bone scaled by 2 gets
     * a length-2 x axis. Null requested or selectedBones means every bone. The walk stops past
     * depth 128 or at 1024 entries.
     */
    private static void geckoRendererWalk(PoseStack pose, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> out, int depth, Set<String> requested, Set<?> selectedBones) {
        if (out.size() >= 1024 || depth > 128)
            return;
        if (selectedBones != null && !selectedBones.contains(bone))
            return;
        // popPose runs in finally, so an exception still leaves the shared stack balanced for
        // sibling bones and the caller.
        pose.pushPose();
        try {
            RenderUtil.translateMatrixToBone(pose, bone);
            RenderUtil.translateToPivotPoint(pose, bone);
            RenderUtil.rotateMatrixAroundBone(pose, bone);
            RenderUtil.scaleMatrixForBone(pose, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = pose.last().pose();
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
                    out.put(bone.getName(), frame);
            }
            // Undoes the pivot offset before the children, matching GeckoLib, so each child starts
            // from the parent's position rather than its pivot.
            RenderUtil.translateAwayFromPivotPoint(pose, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (out.size() >= 1024)
                    return;
                geckoRendererWalk(pose, child, origin, out, depth + 1, requested, selectedBones);
            }
        } finally {
            pose.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, SmallTormentSphereEntity animatable, BakedGeoModel model,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Saves and clears the capture; a nested re-render call therefore draws normally and never
        // captures, and the outer value comes back afterwards.
        AnimatedWorldMesh.Capture previousCapture = gpuCapture;
        gpuCapture = null;
        try {
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture,
                        bufferSource, (colour >>> 24) / 255.0F);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
            }
            // While the capture is set, the bone walk inside super only samples bones, and the
            // collected mesh is submitted in one call afterwards.
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            if (gpuCapture != null) {
                // Requires bufferSource to be a BufferSource. Colour unpacks as 0xFF804020 → red
                // 128/255, green 64/255, blue 32/255, alpha 1.0.
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
                        ((colour >> 16) & 0xFF) / 255.0F, ((colour >> 8) & 0xFF) / 255.0F, (colour & 0xFF) / 255.0F,
                        (colour >>> 24) / 255.0F);
            }
        } finally {
            gpuCapture = previousCapture;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                  int packedOverlay, int colour) {
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        // The whole-bone shortcut is taken only with Iris entity buffers, outside a glow pass, and
        // only when renderBone reports it drew the bone; otherwise cubes are drawn one by one.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Non-matching entities get a zero-filled array of three.
        if (!(raw instanceof SmallTormentSphereEntity entity))
            return new double[3];
        double scale = SmallTormentSphereEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // Every axis uses procedure scale × preview scale × entity scale; for example 2 × 0.5 × 1
        // gives 1.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
                scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Runs draw with the glow mask set and restores the earlier mask afterwards, so nested passes
     * and exceptions do not leave it behind.
     */
    public void geckoGlowPass(ResourceLocation texturePath, Runnable draw) {
        ResourceLocation previous = geckoGlowMask;
        try {
            geckoGlowMask = texturePath;
            draw.run();
        } finally {
            geckoGlowMask = previous;
        }
    }

    @Override
    public void render(SmallTormentSphereEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        Matrix4f previousInverse = geckoGroundDrawInverse;
        Vec3 previousOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The pose matrix is copied before inverting, because invert works in place and
                // would otherwise change the stack used for drawing.
                geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
            } else {
                // Null values turn off all marker work in renderRecursively for this frame.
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
    public void renderRecursively(PoseStack poseStack, SmallTormentSphereEntity entity, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Rebuilds this bone's transform on a separate stack seeded with the current pose, then
        // multiplies by the inverse entry pose. This cancels the camera and leaves the bone
        // pivot's offset from the render origin, and adding the stored origin gives its world
        // position. The real stack is untouched, since super applies the same bone transform
        // itself.
        if (!isReRender && geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
                    .transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
        }
        super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // During a glow pass, cubes not visible under the mask are skipped entirely; otherwise
        // CubeGeometrySupport may draw the cube, and only when it does not does GeckoLib's default
        // run.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
