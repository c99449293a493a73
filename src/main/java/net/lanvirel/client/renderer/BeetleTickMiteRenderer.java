/*
 * Draws the beetle tick mite through GeckoLib at 0.3 scale, and also reports animated bone frames
 * and default bounds through two source interfaces. A normal frame runs render, then preRender,
 * actuallyRender, renderRecursively, and finally renderCubesOfBone and renderCube. Three pieces of
 * per-draw state (GPU capture, glow mask and ground-debug matrices) change how those later calls
 * behave. Each is set around a call and restored in a finally block, so a nested or failing draw
 * leaves the outer value in place. geckoRendererBones runs the animation on its own fresh
 * PoseStack and does not depend on any render call.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.BeetleTickMiteEntity;
import net.lanvirel.entity.model.BeetleTickMiteModel;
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

public class BeetleTickMiteRenderer extends GeoEntityRenderer<BeetleTickMiteEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * While non-null, renderCubesOfBone only samples bone poses into this capture and emits no
     * vertices. It is set only inside actuallyRender and restored when that call returns.
     */
    private AnimatedWorldMesh.Capture gpuCapture;

	public BeetleTickMiteRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new BeetleTickMiteModel());
		// A zero radius means no shadow is drawn under the entity.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(BeetleTickMiteEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's own choice of render type. Visible ones use cutout
		// without face culling, so back faces of the model stay visible.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}

		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

    @Override
    public void preRender(PoseStack poseStack, BeetleTickMiteEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // The helper bones "hitbox" and "tag_name" are hidden on every pass before drawing, so
        // they never appear in the rendered model.
        if (model.getBone("hitbox").isPresent()) {
            model.getBone("hitbox").get().setHidden(true);
        }
        if (model.getBone("tag_name").isPresent()) {
            model.getBone("tag_name").get().setHidden(true);
        }
        // This 0.3 factor is repeated by hand in geckoRendererBones and
        // geckoRendererDefaultBounds, so those stay in step with what is drawn only if all three
        // values match.
        this.scaleHeight = 0.3f;
        this.scaleWidth = 0.3f;
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale is applied on the first pass only, not on re-render passes. For
        // example, a preview of 2 combined with the 0.3 base draws the model at 0.6.
        if (!isReRender && previewScale != 1f) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof BeetleTickMiteEntity entity)) {
            return Map.of();
        }
        // The fresh PoseStack starts at identity, so every frame is measured from the entity's
        // interpolated position and not from the camera.
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack poseStack = new PoseStack();
        float visualScale = 0.3F * entity.geckoPreviewScale();
        // A NaN or infinite preview scale returns no frames instead of non-finite ones.
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        poseStack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // This mirrors the vanilla riding yaw rule. With head 100 and vehicle body 0, the
        // difference clamps to 85 and the body becomes 15. Because 85² = 7225 > 2500, the body
        // gains 17 more and ends at 32, leaving a net head yaw of 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
            bodyYaw = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
            float clampedDiff = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clampedDiff;
            if (clampedDiff * clampedDiff > 2500f) {
                bodyYaw += clampedDiff * 0.2f;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted opposite its bed direction by the standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bedDirection = entity.getBedOrientation();
            if (bedDirection != null) {
                float eyePos = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                poseStack.translate(-bedDirection.getStepX() * eyePos, 0.0F, -bedDirection.getStepZ() * eyePos);
            }
        }
        float nativeScale = entity.getScale();
        poseStack.scale(nativeScale, nativeScale, nativeScale);
        this.applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0f;
        float limbSwingAmount = 0f;
        // Limb swing is used only when the entity is alive and not riding. Babies swing three
        // times as fast, and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) {
                limbSwing *= 3f;
            }
            limbSwingAmount = Math.min(1f, limbSwingAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Movement counts only when the average horizontal speed reaches the threshold and the
        // swing amount is nonzero. For example, vx 0.02 and vz 0 average to 0.01.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0f;
        AnimationState<BeetleTickMiteEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        // Yaw and pitch are passed negated into the model data.
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        // The extra state data must be added before handleAnimations. That call poses the bones of
        // the baked model, and the walk below then reads those poses.
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTick);
        // A 0.01 lift is applied before any bone is read.
        poseStack.translate(0.0F, 0.01F, 0.0F);
        Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
        // Every frame position is this lerped world position plus the pose-space offset.
        Vec3 worldOrigin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, worldOrigin);
        // The model frame is stored under MODEL_FRAME only when all of its values are finite.
        if (modelFrame.finite()) {
            frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The walk skips any bone outside selected, together with its whole subtree. A null
        // requested or selected set means no filter.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Output is capped at 1024 frames across all root bones.
            if (frames.size() >= 1024) {
                break;
            }
            geckoRendererWalk(poseStack, root, worldOrigin, frames, 0, requested, selected);
        }
        // The immutable copy does not keep the insertion order of the LinkedHashMap.
        return Map.copyOf(frames);
    }

    /**
     * Recursion stops past depth 128, at 1024 frames, or at an unselected bone. The push and pop
     * in try/finally keep the stack balanced even if a bone throws.
     */
    private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 worldOrigin, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requested, Set<?> selected) {
        if (frames.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
            return;
        }
        poseStack.pushPose();
        try {
            // The transforms follow GeckoLib's own bone order (translate, pivot, rotate, scale),
            // so the frame sits at the bone's pivot exactly as drawn.
            RenderUtil.translateMatrixToBone(poseStack, bone);
            RenderUtil.translateToPivotPoint(poseStack, bone);
            RenderUtil.rotateMatrixAroundBone(poseStack, bone);
            RenderUtil.scaleMatrixForBone(poseStack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f matrix = poseStack.last().pose();
                // The origin and the three unit points are transformed, and the axes are taken as
                // differences from the origin, so they carry both rotation and scale. A bone at
                // 0.3 overall scale gets axes of length 0.3.
                org.joml.Vector3f p = matrix.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = matrix.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
                org.joml.Vector3f y = matrix.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
                org.joml.Vector3f z = matrix.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(worldOrigin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) {
                    frames.put(bone.getName(), frame);
                }
            }
            // Leaving the pivot before the children are walked matches GeckoLib, so each child is
            // placed relative to the bone's origin rather than its pivot.
            RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (frames.size() >= 1024) {
                    break;
                }
                geckoRendererWalk(poseStack, child, worldOrigin, frames, depth + 1, requested, selected);
            }
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, BeetleTickMiteEntity animatable, BakedGeoModel model,
                               net.minecraft.client.renderer.RenderType renderType, MultiBufferSource bufferSource,
                               VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                               int packedOverlay, int colour) {
        // The outer capture is saved and cleared so that a nested render does not sample into it.
        // The finally block restores it.
        AnimatedWorldMesh.Capture parentCapture = this.gpuCapture;
        this.gpuCapture = null;
        try {
            // The GPU mesh path is tried only on the first pass with a non-null render type. Its
            // alpha comes from the top byte of colour: 0x80FFFFFF gives 128/255 ≈ 0.502. The
            // capture is marked translucent when the type equals entityTranslucent for this
            // texture.
            if (!isReRender && AnimatedWorldMesh.available()
                    && renderType != null) {
                ResourceLocation texture = getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType,
                        texture, bufferSource, (colour >>> 24) / 255F);
                if (mesh != null) {
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType
                            == net.minecraft.client.renderer.RenderType.entityTranslucent(texture));
                }
            }
            // During this traversal, renderCubesOfBone feeds bone poses into gpuCapture instead of
            // writing vertices.
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, colour);
            if (this.gpuCapture != null) {
                // RGBA is unpacked from colour as red in bits 16–23, green in 8–15, blue in 0–7
                // and alpha in 24–31. bufferSource must be a BufferSource here, or the cast
                // throws.
                this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource,
                        packedLight, packedOverlay, (colour >> 16 & 255) / 255F,
                        (colour >> 8 & 255) / 255F, (colour & 255) / 255F, (colour >>> 24) / 255F);
            }
        } finally {
            this.gpuCapture = parentCapture;
        }
    }


    /**
     * Set only inside geckoGlowPass. While set, renderCube drops cubes the mask hides, and
     * renderCubesOfBone skips the Iris bone path.
     */
    private ResourceLocation geckoGlowMask;

    /**
     * Inverse of the pose matrix at render entry. It is non-null only while ground debug drawing
     * is on for the current render call.
     */
    private org.joml.Matrix4f geckoGroundDrawInverse;

    /**
     * Lerped entity position plus render offset, paired with geckoGroundDrawInverse.
     */
    private Vec3 geckoGroundDrawOrigin;

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
            return;
        }
        // The whole-bone Iris geometry path runs only outside a glow pass. If it returns false,
        // drawing falls through to the per-cube path.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, poseStack, buffer,
                packedLight, packedOverlay, colour)) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof BeetleTickMiteEntity entity)) {
            // An entity that is not a beetle tick mite gets zero bounds.
            return new double[]{0, 0, 0};
        }
        double authoredScale = 0.3D * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // One uniform factor is used on all axes: 0.3 × preview × native scale. For example,
        // preview 1 and scale 2 give 0.6.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), authoredScale * entity.getScale(), authoredScale * entity.getScale(), authoredScale * entity.getScale());
    }

    /**
     * The mask is active only for the duration of drawCall. The previous mask comes back even if
     * drawCall throws, so glow passes can nest.
     */
    public void geckoGlowPass(ResourceLocation maskTexture, Runnable drawCall) {
        ResourceLocation previousMask = this.geckoGlowMask;
        try {
            this.geckoGlowMask = maskTexture;
            drawCall.run();
        } finally {
            this.geckoGlowMask = previousMask;
        }
    }


    @Override
    public void render(BeetleTickMiteEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Outer values are saved here and restored in finally, so a nested entity render cannot
        // leak its debug state.
        Matrix4f previousInverse = this.geckoGroundDrawInverse;
        Vec3 previousOrigin = this.geckoGroundDrawOrigin;
        try {
            // The inverse of the entry pose lets renderRecursively turn camera-relative bone poses
            // back into offsets from the entity. Adding those offsets to the stored origin gives
            // world positions.
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                this.geckoGroundDrawInverse = new Matrix4f(poseStack.last()
                        .pose()).invert();
                this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                        .add(
                        this.getRenderOffset(entity,
                                partialTick));
            } else {
                this.geckoGroundDrawInverse = null;
                this.geckoGroundDrawOrigin = null;
            }
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            this.geckoGroundDrawInverse = previousInverse;
            this.geckoGroundDrawOrigin = previousOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, BeetleTickMiteEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Markers are drawn only on the first pass, for bones that debugDrawMarker accepts. A
        // copied PoseStack is used so the real drawing pose is untouched.
        if (!isReRender && this.geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
            PoseStack previewPose = new PoseStack();
            previewPose.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(previewPose, bone);
            RenderUtil.translateToPivotPoint(previewPose, bone);
            RenderUtil.rotateMatrixAroundBone(previewPose, bone);
            RenderUtil.scaleMatrixForBone(previewPose, bone);
            // Multiplying the entry inverse by the bone pose cancels the transform in place at
            // render entry. What remains is the bone pivot's offset from the entity origin.
            Vector3f drawSpace = new org.joml.Matrix4f(this.geckoGroundDrawInverse).mul(previewPose.last().pose())
                    .transformPosition(new Vector3f());
            Vec3 groundSpace = this.geckoGroundDrawOrigin.add(drawSpace.x, drawSpace.y, drawSpace.z);
            AnimationGroundSupport.debugDraw(animatable, bone.getName(), groundSpace.x, groundSpace.y, groundSpace.z, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // Glow-mask filtering runs first. CubeGeometrySupport.render returning true means the cube
        // is already drawn, and GeckoLib's default runs only otherwise.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            return;
        }
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }
}
