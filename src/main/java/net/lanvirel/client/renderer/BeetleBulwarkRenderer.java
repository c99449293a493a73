/*
 * Draws the beetle bulwark through GeckoLib with a wall-climbing tilt, a translucent render type,
 * visual scaling, and optional GPU mesh capture, glow-mask filtering and ground debug markers. On
 * screen, render pushes the wall pose and calls super.render, which drives preRender,
 * actuallyRender, renderRecursively, renderCubesOfBone and renderCube. Fields that hold state for
 * one call (capture, glow mask, ground inverse and origin) are saved and restored in finally
 * blocks, so nested calls unwind to the outer values. geckoRendererBones replays the same pose
 * chain on a fresh PoseStack to produce world-space bone frames. The wall pose is smoothed per
 * entity in a weak map, stepped once per tick and interpolated by partial tick.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.entity.BeetleBulwarkEntity;
import net.lanvirel.entity.model.BeetleBulwarkModel;
import net.lanvirel.procedures.BeetleBulwarkEntityVisualScaleProcedure;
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
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class BeetleBulwarkRenderer extends GeoEntityRenderer<BeetleBulwarkEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Set only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * records bone transforms into it instead of emitting cube vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
   /**
    * Set only for the duration of geckoGlowPass; while set, renderCube drops cubes the mask hides
    * and renderCubesOfBone skips the Iris bone path.
    */
   private ResourceLocation geckoGlowMask;
   /**
    * Inverse of the pose matrix at render entry, used to turn a bone matrix back into an offset
    * from the entity; null unless ground debug drawing is on.
    */
   private Matrix4f geckoGroundDrawInverse;
   /**
    * Interpolated world position plus render offset, paired with the inverse above to place debug
    * markers in the world.
    */
   private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public BeetleBulwarkRenderer(EntityRendererProvider.Context context) {
		super(context, new BeetleBulwarkModel());
		// A zero radius disables the vanilla entity shadow.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(BeetleBulwarkEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default type; visible ones get a translucent type so
		// texture and colour alpha blend.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, BeetleBulwarkEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are re-hidden before each pass so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The visual scale goes into GeckoLib's width and height scale fields, which
		// super.preRender applies.
		float visualScale = (float) BeetleBulwarkEntityVisualScaleProcedure.execute(animatable);
		this.scaleHeight = visualScale;
		this.scaleWidth = visualScale;
        float previewScale = animatable.geckoPreviewScale();
        // Applied only on the first pass, so the preview scale is added once per draw and not
        // again on each re-render.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types yield no frames.
        if (!(rawEntity instanceof BeetleBulwarkEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // The wall pose comes first, matching render, which applies it before super.render.
        SpiderWallPose spiderWallPose = sampleSpiderWallPose(entity, partialTick);
        applySpiderWallPose(stack, spiderWallPose);
        // A NaN or infinite scale would make every frame non-finite, so the method gives up with
        // an empty map.
        float visualScale = (float) BeetleBulwarkEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // Riding yaw: the head-to-vehicle difference is clamped to ±85, and beyond 50 degrees
        // (2500 = 50²) the body follows by 20%. Example: head 100, vehicle 0 gives segment 85,
        // body 15, then 15 + 17 = 32, net head yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity ridden) {
            bodyYaw = Mth.rotLerp(partialTick, ridden.yBodyRotO, ridden.yBodyRot);
            float segmentedYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - segmentedYaw;
            if (segmentedYaw * segmentedYaw > 2500.0F)
                bodyYaw += segmentedYaw * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity is shifted along the bed direction by its standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction direction = entity.getBedOrientation();
            if (direction != null) {
                float eyeOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-direction.getStepX() * eyeOffset, 0.0F, -direction.getStepZ() * eyeOffset);
            }
        }
        // The entity's own scale stacks on the visual and preview scale.
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        float age = entity.tickCount + partialTick;
        // Goes through the overridden applyRotations, so wall-facing yaw applies here as it does
        // on screen.
        applyRotations(entity, stack, age, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbSwingAmount = 0.0F;
        // Limbs swing only when alive and not riding; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            limbSwingAmount = Math.min(1.0F, limbSwingAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving needs the mean horizontal speed at or above the threshold and some limb swing.
        // Example: x 0.03, z 0.01 gives 0.02.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
        // The state is built like a render pass so handleAnimations poses the baked model's bones
        // for this partial tick before the walk reads them.
        AnimationState<BeetleBulwarkEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
        this.getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState, partialTick);
        stack.translate(0.0F, 0.01F, 0.0F);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions from the stack are offsets added to this interpolated world position.
        Vec3 origin = new Vec3(
            Mth.lerp(partialTick, entity.xOld, entity.getX()),
            Mth.lerp(partialTick, entity.yOld, entity.getY()),
            Mth.lerp(partialTick, entity.zOld, entity.getZ())
        );
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        // requestedBones limits which names are emitted, and emissionBones the hierarchy walked to
        // reach them; the walk treats a null set as no filter.
        java.util.Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
        java.util.Set<software.bernie.geckolib.cache.object.GeoBone> emissionBones =
            GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
        for (software.bernie.geckolib.cache.object.GeoBone bone : sourceModel.topLevelBones()) {
            // Output is capped at 1024 entries.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, bone, origin, result, 0, requestedBones, emissionBones);
        }
        // The copy is unmodifiable; Map.copyOf does not keep the LinkedHashMap's insertion order.
        return java.util.Map.copyOf(result);
    }

    /**
     * Applies the same four RenderUtil steps per bone that GeckoLib uses when drawing, records a
     * frame for requested bones, then recurses into children; stops past depth 128 or at 1024
     * entries.
     */
    private static void geckoRendererWalk(
        PoseStack stack,
        software.bernie.geckolib.cache.object.GeoBone bone,
        Vec3 origin,
        Map<String, GeckoRendererBoneFrame> result,
        int depth,
        java.util.Set<String> requestedBones,
        java.util.Set<?> emissionBones
    ) {
        if (result.size() >= 1024 || depth > 128)
            return;
        // A bone outside the emission set is skipped along with its whole subtree.
        if (emissionBones != null && !emissionBones.contains(bone))
            return;
        // Push and pop in try/finally return the stack to the caller's state even on an exception,
        // so each sibling starts from the parent's transform.
        stack.pushPose();
        try {
            software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
            software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
            software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
            software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
            if (requestedBones == null || requestedBones.contains(bone.getName())) {
                Matrix4f matrix = stack.last().pose();
                // The origin and unit axes are transformed and the axes taken as differences from
                // the origin, so they carry scale: a bone scaled by 2 gets axis vectors of length
                // 2.
                Vector3f local = matrix.transformPosition(new Vector3f());
                Vector3f tx = matrix.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f ty = matrix.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f tz = matrix.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                    origin.add(local.x, local.y, local.z),
                    new Vec3(tx.x - local.x, tx.y - local.y, tx.z - local.z),
                    new Vec3(ty.x - local.x, ty.y - local.y, ty.z - local.z),
                    new Vec3(tz.x - local.x, tz.y - local.y, tz.z - local.z)
                );
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Leaving the pivot before the children follows GeckoLib's drawing order, so child
            // transforms match the rendered model.
            software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requestedBones, emissionBones);
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Picks the body yaw: the vanilla value while the AWC flag is on, otherwise the entity's
     * sampled yaw turned toward the wall by the amount of tilt.
     */
    private float ultimateVisualYaw(BeetleBulwarkEntity entity, float partialTick, float vanillaBodyYaw) {
        if (entity.geckoAwcActive())
            return vanillaBodyYaw;
        float baseYaw = entity.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
        SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
        if (wall == null)
            return baseYaw;
        // Tilt is |x|+|z| capped at 1. Example: x = 0.5, z = 0 gives atan2(-0.5, 0) = -90 degrees
        // and a halfway turn from the base yaw toward it.
        float wallTilt = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
        // The negated comparison also returns the base yaw when tilt is NaN.
        if (!(wallTilt > 0.001F))
            return baseYaw;
        // Turn the body to face the wall in proportion to how far it is tilted onto it
        float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
        return Mth.rotLerp(wallTilt, baseYaw, wallYaw);
    }

    /**
     * Every yaw used for rotations, on screen and in geckoRendererBones, passes through
     * ultimateVisualYaw.
     */
    @Override
    protected void applyRotations(BeetleBulwarkEntity entity, PoseStack stack, float age, float yaw, float partialTick, float scale) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, yaw), partialTick, scale);
    }

    @Override
    public void actuallyRender(PoseStack stack, BeetleBulwarkEntity entity, BakedGeoModel model,
                               RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                               boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                               int colour) {
        // The outer capture is saved and cleared so a nested call starts without it, and restored
        // in finally.
        AnimatedWorldMesh.Capture previousGpuCapture = this.gpuCapture;
        this.gpuCapture = null;
        try {
            // Capture is tried only on the first pass; alpha is the top byte of the ARGB colour,
            // and the flag records whether the type matches the translucent type from
            // getRenderType.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                var mesh = AnimatedWorldMesh.select(model, entity, renderType, getTextureLocation(entity),
                    buffers, (colour >>> 24) / 255.0F);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(getTextureLocation(entity)));
            }
            // With a capture set, the cube calls inside super only sample bone transforms.
            super.actuallyRender(stack, entity, model, renderType, buffers, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
            // The mesh is submitted after the bone walk with the colour split per channel.
            // Example: 0xFF808080 gives red, green and blue 128/255 ≈ 0.502 and alpha 1.0.
            if (gpuCapture != null)
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource)buffers, packedLight, packedOverlay,
                    ((colour >> 16) & 255) / 255.0F, ((colour >> 8) & 255) / 255.0F,
                    (colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
        } finally {
            gpuCapture = previousGpuCapture;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // While capturing, the bone's transform is recorded and no vertices are written.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The Iris bone path is skipped during glow passes because glow filtering works per cube
        // in renderCube; when renderBone returns false, drawing falls through to GeckoLib.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, colour);
    }
    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        if (!(rawEntity instanceof BeetleBulwarkEntity entity))
            return new double[3];
        double scale = BeetleBulwarkEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

   /**
    * Sets the glow mask only while draw runs; the finally restores the outer mask, so nested
    * passes unwind in order.
    */
   public void geckoGlowPass(ResourceLocation glowTexture, Runnable draw) {
      ResourceLocation previous = this.geckoGlowMask;
      try {
         this.geckoGlowMask = glowTexture;
         draw.run();
      } finally {
         this.geckoGlowMask = previous;
      }
   }

    @Override
    public void render(BeetleBulwarkEntity entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Outer values are saved so a nested render restores them on exit.
        Matrix4f previousInverse = geckoGroundDrawInverse;
        net.minecraft.world.phys.Vec3 previousOrigin = geckoGroundDrawOrigin;
        try {
            // With debug drawing on, the inverse of the entry pose and the world origin let
            // renderRecursively turn any bone matrix back into a world position.
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
                        Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                        .add(this.getRenderOffset(entity, partialTick));
            } else {
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            // The wall pose gets its own push so its transform does not leak into the caller's
            // stack.
            poseStack.pushPose();
            try {
                applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
                super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
            } finally {
                poseStack.popPose();
            }
        } finally {
            geckoGroundDrawInverse = previousInverse;
            geckoGroundDrawOrigin = previousOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, BeetleBulwarkEntity entity,
                                  software.bernie.geckolib.cache.object.GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        // For first-pass bones that debugDrawMarker selects, the bone transform is rebuilt on a
        // separate stack so the real stack is untouched; multiplying by the entry inverse leaves
        // the bone's offset from the entity, which is added to the origin.
        if (!isReRender && geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(poseStack.last().pose());
            software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone);
            software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone);
            software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
            Vector3f local = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
                    .transformPosition(new Vector3f());
            net.minecraft.world.phys.Vec3 actual = geckoGroundDrawOrigin.add(local.x, local.y, local.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
        }
        super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }

   @Override
   public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
      // During a glow pass, cubes the mask hides are dropped; otherwise custom geometry is tried
      // first, then GeckoLib's cube drawing.
      if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
         return;
      if (CubeGeometrySupport.render(cube, stack, buffer, packedLight, packedOverlay, colour))
         return;
      super.renderCube(stack, cube, buffer, packedLight, packedOverlay, colour);
   }

    /**
     * x and z are signed tilt fractions from the wall normal times fade; the offsets are shifts in
     * blocks toward the wall.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    /**
     * Smoothing state for one entity: tick makes the update run once per game tick, and
     * lastActiveTick and lastContactTick give a three-tick grace period after the flag or the wall
     * is lost.
     */
    private static final class SpiderWallBlend {
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
            long lastActiveTick = Long.MIN_VALUE;
            long lastContactTick = Long.MIN_VALUE;
            SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
        SpiderWallPose current = previous;
    }

    /**
     * Weak keys let an entity's smoothing state be dropped once the entity is no longer
     * referenced.
     */
    private final WeakHashMap<BeetleBulwarkEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    /**
     * Returns null when there is no state and the pose is inactive. Once per tick the current pose
     * moves 20% toward the target (0, 0.2, 0.36, 0.488 toward 1), snapping when within 0.002, and
     * the result is interpolated by partial tick. State is removed once both target and current
     * are flat.
     */
    private SpiderWallPose sampleSpiderWallPose(BeetleBulwarkEntity entity, float partialTick) {
        SpiderWallBlend blend = spiderWallBlends.get(entity);
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive())
                return null;
            blend = new SpiderWallBlend();
            spiderWallBlends.put(entity, blend);
        }
        int tick = entity.tickCount;
        if (blend.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, blend);
            if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
                spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            blend.current = blendSpiderWall(blend.previous, target, 0.20F);
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
                    && Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
                blend.current = target;
            blend.tick = tick;
        }
        return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0.0F, 1.0F));
    }

    /**
     * Interpolates each of the four components independently by the same amount.
     */
    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float amount) {
        return new SpiderWallPose(
                Mth.lerp(amount, from.x(), to.x()),
                Mth.lerp(amount, from.z(), to.z()),
                Mth.lerp(amount, from.offsetX(), to.offsetX()),
                Mth.lerp(amount, from.offsetZ(), to.offsetZ()));
    }

    /**
     * Builds this tick's target. The flag refreshes lastActiveTick; without it the pose holds for
     * up to three ticks unless the entity is dead, riding, or its tick count went backwards.
     */
    private SpiderWallPose spiderWallTarget(BeetleBulwarkEntity entity, SpiderWallBlend blend) {
        SpiderWallPose inactive = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
        long tick = entity.tickCount;
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
            return inactive;
        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        double maxDrop = box.getYsize() * 0.5D;
        // The box is probed downward by half its height; the result is the distance it can fall,
        // so standing on ground gives about zero and returns inactive.
        double ground = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0D, -maxDrop, 0.0D)), -maxDrop);
        if (maxDrop <= 0.000001D || ground >= -0.000001D)
            return inactive;
        // Fade is the clear fraction of that drop. Example: height 2 gives maxDrop 1; a floor 0.4
        // below gives fade 0.4, and no floor within 1 gives fade 1.
        float fade = (float) Mth.clamp(-ground / maxDrop, 0.0D, 1.0D);
        Direction wallFace = entity.syncedSpiderWallFace();
        // A synced face wins; otherwise a contact is searched, using the previous face as a hint.
        BeetleBulwarkEntity.SpiderWallContact contact = wallFace == null ? entity.findSpiderWallContact(blend.wallFace) : null;
        // Without a wall, the last target is reused for up to three ticks, rescaled to the current
        // fade. Example: last x 0.8, fade 0.4 gives amount 0.5 and x 0.4.
        if (wallFace == null && contact == null)
            return blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L
                    ? blendSpiderWall(inactive, blend.lastWallTarget,
                        Math.min(1.0F, fade / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)))
                    : inactive;
        blend.lastContactTick = tick;
        blend.wallFace = wallFace == null ? contact.direction() : wallFace;
        int normalX = blend.wallFace.getStepX();
        int normalZ = blend.wallFace.getStepZ();
        // Distance from the entity centre to the box face on the wall side, e.g. half the width
        // for an east-facing normal.
        double targetCenterDistance = normalX > 0 ? box.maxX - entity.getX()
                : normalX < 0 ? entity.getX() - box.minX
                : normalZ > 0 ? box.maxZ - entity.getZ()
                : entity.getZ() - box.minZ;
        // The contact gap is added only when the wall came from the search.
        double wallSeparation = targetCenterDistance + (contact == null ? 0.0D : contact.gap());
        // Tilt and shift both scale with fade. Example: normal x 1, half width 0.5, gap 0.1, fade
        // 1 gives x 1 and offsetX 0.6.
        blend.lastWallTarget = new SpiderWallPose(normalX * fade, normalZ * fade,
            normalX * wallSeparation * fade,
            normalZ * wallSeparation * fade);
        return blend.lastWallTarget;
    }

    // Shifts toward the wall and tips the model up to 90 degrees onto it
    private static void applySpiderWallPose(PoseStack transform, SpiderWallPose pose) {
        // A null pose leaves the stack untouched.
        if (pose == null)
            return;
        // The shift comes before the rotations, so the model moves in unrotated space and then
        // tips about the shifted origin, about Z first and then X.
        transform.translate(pose.offsetX(), 0.0D, pose.offsetZ());
        transform.mulPose(Axis.ZP.rotationDegrees(90.0F * pose.x()));
        transform.mulPose(Axis.XP.rotationDegrees(-90.0F * pose.z()));
    }
}
