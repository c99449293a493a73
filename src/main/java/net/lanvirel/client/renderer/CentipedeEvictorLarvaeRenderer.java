/*
 * Draws the larva entity through GeckoLib at twice model size, tilting it onto a wall it is
 * climbing, and also replays its posing without drawing to hand out per-bone world frames and
 * model bounds. render() pushes the smoothed wall tilt, then the GeckoLib pipeline runs preRender,
 * actuallyRender, renderRecursively, renderCubesOfBone and renderCube in turn. The instance fields
 * gpuCapture, geckoGlowMask and the ground-debug pair act as per-call context: each is set before
 * a nested draw and restored in a finally block, so re-entrant calls see their own values.
 * Wall-tilt smoothing is kept per entity in spiderWallBlends and steps forward at most once per
 * entity tick, however many times it is sampled.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.lanvirel.entity.model.CentipedeEvictorLarvaeModel;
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
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class CentipedeEvictorLarvaeRenderer extends GeoEntityRenderer<CentipedeEvictorLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only while an actuallyRender call has selected a GPU mesh; renderCubesOfBone then
	 * samples bone transforms into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	public CentipedeEvictorLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new CentipedeEvictorLarvaeModel());
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(CentipedeEvictorLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise the cutout no-cull type is
		// built from getTextureLocation, not from the texture argument.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CentipedeEvictorLarvaeEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on the shared baked model, so they are never emitted as
		// geometry.
		model.getBone("hitbox").ifPresent(b -> b.setHidden(true));
		model.getBone("tag_name").ifPresent(b -> b.setHidden(true));
		// The fixed factor of 2 is stored before super.preRender so the parent's scaling step uses
		// it; geckoRendererBones and geckoRendererDefaultBounds repeat the same factor of 2 by
		// hand.
		float scale = 2F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, not on re-render passes.
		if (!isReRender && previewScale != 1F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/** Samples per-bone world frames by replaying the entity's render transforms
	 *  and animation state without drawing anything. */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof CentipedeEvictorLarvaeEntity entity))
			return Map.of();
		BakedGeoModel bakedModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		// The wall tilt is applied first, outermost, matching render(), where it is pushed before
		// super.render.
		SpiderWallPose spiderWallPose = sampleSpiderWallPose(entity, partialTick);
		applySpiderWallPose(poseStack, spiderWallPose);
		float ageScale = 2F * entity.geckoPreviewScale();
		// A NaN or infinite preview scale yields no frames rather than non-finite positions.
		if (!Float.isFinite(ageScale))
			return Map.of();
		poseStack.scale(ageScale, ageScale, ageScale);
		boolean recursiveRender = entity.isPassenger() && entity.getVehicle() != null;
		float instanceYawOffset = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float netHeadYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - instanceYawOffset;
		// Riders measure head yaw against the vehicle's body, clamp it to ±85°, and when it
		// exceeds 50° (2500 = 50²) shift the body by a fifth of it. Example: vehicle body 0°, head
		// 70° gives net 70°, so the offset becomes 14° and the net yaw 56°.
		if (recursiveRender && entity.getVehicle() instanceof LivingEntity riding) {
			instanceYawOffset = Mth.rotLerp(partialTick, riding.yBodyRotO, riding.yBodyRot);
			netHeadYaw = Mth.clamp(Mth.wrapDegrees((Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot)) - instanceYawOffset), -85f, 85f);
			instanceYawOffset = (Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot)) - netHeadYaw;
			if (netHeadYaw * netHeadYaw > 2500f)
				instanceYawOffset += netHeadYaw * 0.2f;
			netHeadYaw = (Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot)) - instanceYawOffset;
		}
		// Sleeping entities are moved along the bed direction by eye height minus 0.1 blocks.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedOrientation = entity.getBedOrientation();
			if (bedOrientation != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING);
				poseStack.translate((-bedOrientation.getStepX()) * (eyeHeight - 0.1F), 0.0D, (-bedOrientation.getStepZ()) * (eyeHeight - 0.1F));
			}
		}
		float nativeScale = entity.getScale();
		poseStack.scale(nativeScale, nativeScale, nativeScale);
		// Goes through the override below, so the yaw used is ultimateVisualYaw rather than the
		// raw body yaw.
		applyRotations(entity, poseStack, entity.tickCount + partialTick, instanceYawOffset, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;
		// Limb swing stays zero while riding or dead; babies swing three times as fast and the
		// amount is capped at 1.
		if (!recursiveRender && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 motion = entity.getDeltaMovement();
		// Average horizontal speed against the threshold, e.g. motion (0.1, 0, 0.05) gives 0.075;
		// a zero limb amount always means not moving.
		boolean isMoving = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2f >= getMotionAnimThreshold(entity) && limbSwingAmount != 0f;
		// The animation state is filled like a normal frame so handleAnimations poses the bones
		// exactly as drawing would; head yaw and pitch are passed negated.
		software.bernie.geckolib.animation.AnimationState<CentipedeEvictorLarvaeEntity> animationState = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(recursiveRender, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTick);
		poseStack.translate(0.0F, 0.01F, 0.0F);
		java.util.Map<String, GeckoRendererBoneFrame> bones = new java.util.LinkedHashMap<>();
		// Frames are built relative to this interpolated position; the pose matrices hold only
		// offsets from it.
		net.minecraft.world.phys.Vec3 modelOrigin = new net.minecraft.world.phys.Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, modelOrigin);
		if (modelFrame.finite())
			bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requestedFrameBones = GeckoRendererSources.requestedBones(rawEntity);
		// A null bone set means no restriction: recursiveCollectBones then visits and records
		// every bone.
		java.util.Set<?> allowedFrameBones = GeckoRendererSources.selectedHierarchy(bakedModel.topLevelBones(), requestedFrameBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone topLevelBone : bakedModel.topLevelBones()) {
			// The map is capped at 1024 entries here and inside the recursion.
			if (bones.size() >= 1024)
				break;
			recursiveCollectBones(poseStack, topLevelBone, modelOrigin, bones, 0, requestedFrameBones, allowedFrameBones);
		}
		return java.util.Map.copyOf(bones);
	}

	/**
	 * Walks the bone tree with the same transform order GeckoLib uses when drawing; it stops past
	 * depth 128 or at 1024 entries, and a bone outside allowedBones prunes its whole subtree.
	 */
	private static void recursiveCollectBones(PoseStack poseStack, GeoBone bone, net.minecraft.world.phys.Vec3 modelOrigin, java.util.Map<String, GeckoRendererBoneFrame> bones, int depth, java.util.Set<String> requestedBones, java.util.Set<?> allowedBones) {
		if (bones.size() >= 1024 || depth > 128 || allowedBones != null && !allowedBones.contains(bone))
			return;
		// The push is matched by the pop in finally, so the shared stack stays balanced even if a
		// child throws.
		poseStack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(poseStack, bone);
			RenderUtil.translateToPivotPoint(poseStack, bone);
			RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			RenderUtil.scaleMatrixForBone(poseStack, bone);
			// Project the bone origin and unit axes through the posed matrix.
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				org.joml.Matrix4f posed = poseStack.last().pose();
				org.joml.Vector3f origin = posed.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f right = posed.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
				org.joml.Vector3f up = posed.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
				org.joml.Vector3f forward = posed.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
				// Axes are differences of transformed unit points, so they carry bone and model
				// scale and are not normalised; with overall scale 2 the right axis has length 2.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(modelOrigin.add(origin.x(), origin.y(), origin.z()), new net.minecraft.world.phys.Vec3(right.x() - origin.x(), right.y() - origin.y(), right.z() - origin.z()), new net.minecraft.world.phys.Vec3(up.x() - origin.x(), up.y() - origin.y(), up.z() - origin.z()), new net.minecraft.world.phys.Vec3(forward.x() - origin.x(), forward.y() - origin.y(), forward.z() - origin.z()));
				if (frame.finite())
					bones.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, as in GeckoLib's render order, so
			// children start from the bone's own frame.
			RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (bones.size() >= 1024)
					break;
				recursiveCollectBones(poseStack, child, modelOrigin, bones, depth + 1, requestedBones, allowedBones);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Returns the fallback untouched when geckoAwcActive; otherwise takes the entity's sampled yaw
	 * and turns it toward the wall normal by the tilt weight along the shortest arc. Example: wall
	 * pose x = 1, z = 0 gives weight 1 and normal yaw atan2(-1, 0) = -90°, so the yaw becomes
	 * -90°; with x = 0.5 it goes halfway.
	 */
	private float ultimateVisualYaw(CentipedeEvictorLarvaeEntity entity, float partialTick, float fallback) {
	if (entity.geckoAwcActive())
			return fallback;
	float visualYaw = entity.ultimateSampleVisualYaw(partialTick, fallback);
	// Sampling again within the same tick does not step the smoothing, because
	// sampleSpiderWallPose advances only when tickCount changes.
	SpiderWallPose wallPose = sampleSpiderWallPose(entity, partialTick);
	if (wallPose != null) {
		float tiltWeight = Math.min(1.0F, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
		if (tiltWeight > 0.001F) {
			float wallNormalYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
			visualYaw = Mth.rotLerp(tiltWeight, visualYaw, wallNormalYaw);
		}
	}
	return visualYaw;
}

	@Override
	protected void applyRotations(CentipedeEvictorLarvaeEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, CentipedeEvictorLarvaeEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is saved and cleared so a re-render or nested call never samples into
		// it; finally restores it.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Only the first pass may use a GPU mesh; if select returns null, bones fall back to
			// ordinary vertex output.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				// Alpha is the top byte of the ARGB colour.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// super.actuallyRender has already sampled every bone into the capture; the buffer
			// source must be a BufferSource or this cast throws. Colour 0xFFFF8000 unpacks to r
			// 1.0, g about 0.502, b 0, a 1.0.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 0xFF) / 255.0F, ((colour >> 8) & 0xFF) / 255.0F, (colour & 0xFF) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// While capturing, the bone's pose is recorded and no vertices are written.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// Custom bone geometry is used only with Iris entity buffers and outside a glow pass; if
		// it reports false, the default path runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Bounds are scaled on all three axes by 2 × preview scale × entity scale; any other
		// entity gets a zero array of length 3.
		if (raw instanceof CentipedeEvictorLarvaeEntity entity) {
			double defaultScale = 2d * entity.geckoPreviewScale();
			BakedGeoModel geoModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(geoModel), defaultScale * entity.getScale(), defaultScale * entity.getScale(), defaultScale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Set only during geckoGlowPass; renderCube then skips cubes the mask does not show.
	 */
	private ResourceLocation geckoGlowMask;

	public void geckoGlowPass(ResourceLocation mask, Runnable draw) {
		// Restoring the previous mask lets glow passes nest.
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void render(CentipedeEvictorLarvaeEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f previousInverse = geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 previousOrigin = geckoGroundDrawOrigin;
		try {
			// With debug drawing on, keeps the inverse of the entity-level pose and the
			// interpolated world origin plus render offset, so renderRecursively can map bone
			// pivots back to world space; with it off, both are cleared so an outer call's values
			// don't reach nested draws.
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
			// The wall tilt is pushed and popped around super.render, so it never leaks onto the
			// caller's stack.
			poseStack.pushPose();
			try {
				applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
				super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			} finally {
				poseStack.popPose();
			}
		} finally {
			geckoGroundDrawInverse = previousInverse;
			geckoGroundDrawOrigin = previousOrigin;
		}
	}

	private Matrix4f geckoGroundDrawInverse;
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	@Override
	public void renderRecursively(PoseStack poseStack, CentipedeEvictorLarvaeEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass, while render() has set the debug inverse, and
		// for bones the support class selects.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack spawn = new PoseStack();
			spawn.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(spawn, bone);
			RenderUtil.translateToPivotPoint(spawn, bone);
			RenderUtil.rotateMatrixAroundBone(spawn, bone);
			RenderUtil.scaleMatrixForBone(spawn, bone);
			// Multiplying by the stored inverse removes the entity-level pose, leaving the pivot
			// relative to the render origin, which is then added to the world origin.
			org.joml.Vector3f pivot = new Matrix4f(geckoGroundDrawInverse).mul(spawn.last().pose())
					.transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 world = geckoGroundDrawOrigin.add(pivot.x, pivot.y, pivot.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), world.x, world.y, world.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// Custom cube geometry takes precedence; the default cube path runs only when it reports
		// false.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	/**
	 * x and z are tilt fractions along the wall face's step, from -1 to 1; offsetX and offsetZ are
	 * the matching shifts in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	// Per-entity tick-to-tick smoothing state for the wall-climb tilt.
	private static final class SpiderWallBlend {
		/**
		 * tick is the entity tick last stepped; previous and current are the two endpoints
		 * interpolated by partialTick; wallFace seeds the next contact search; the two tick fields
		 * bound the grace windows in spiderWallTarget.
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
	 * Weak keys let state for entities that are no longer referenced be collected.
	 */
	private final WeakHashMap<CentipedeEvictorLarvaeEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(CentipedeEvictorLarvaeEntity entity, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		// A state is created only while the entity reports the wall pose active; otherwise no tilt
		// is applied.
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tickCount = entity.tickCount;
		if (blend.tick != tickCount) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Once both target and current are fully upright the state is dropped, so an idle
			// entity keeps no entry.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Each tick closes 20% of the gap: from 0 toward 1, x goes 0.2, 0.36, 0.488 and so on,
			// then snaps once the remaining difference is below 0.002.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// Snap onto the target once the remaining difference is negligible.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tickCount;
		}
		// partialTick is clamped to [0, 1] so the result stays between the two tick poses.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()), Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(CentipedeEvictorLarvaeEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
		long tickCount = entity.tickCount;
		// The pose is kept for up to 3 ticks after the active flag drops; death, riding or a tick
		// counter going backwards returns upright at once.
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tickCount;
		} else if (!entity.isAlive() || entity.isPassenger() || tickCount < blend.lastActiveTick || blend.lastActiveTick < tickCount - 3L) {
			return upright;
		}
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// How far the box could drop within half its height; a short drop means it is lifted off the ground.
		double clearance = box.getYsize() * 0.5;
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0, -clearance, 0.0)), -clearance);
		// Shapes.collide gives the downward distance allowed by blocks: 0 means resting on ground,
		// which means upright, and the full -clearance means nothing below, which gives tilt 1.
		if (clearance <= 1.0E-6 || down >= -1.0E-6)
			return upright;
		// Example: height 0.5 gives clearance 0.25, and a drop of -0.1 gives tilt 0.4.
		float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
		Direction syncedFace = entity.syncedSpiderWallFace();
		// A face synced by the entity is preferred; a local contact search, seeded with the last
		// face, runs only when there is none.
		CentipedeEvictorLarvaeEntity.SpiderWallContact contact = syncedFace == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (syncedFace == null && contact == null) {
			// Briefly hold the last wall pose when contact drops out for a few ticks.
			if (blend.lastWallTarget != null && tickCount >= blend.lastContactTick && tickCount - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tickCount;
		blend.wallFace = syncedFace == null ? contact.direction() : syncedFace;
		int stepX = blend.wallFace.getStepX();
		int stepZ = blend.wallFace.getStepZ();
		// Distance from the entity's centre to the box side facing the wall; vertical faces fall
		// to the last branch, but their zero steps zero the offsets anyway.
		double edge = stepX > 0 ? box.maxX - entity.getX()
				: stepX < 0 ? entity.getX() - box.minX
				: stepZ > 0 ? box.maxZ - entity.getZ()
				: entity.getZ() - box.minZ;
		// The contact gap is added only for searched contacts; a synced face uses the box edge
		// alone.
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// Example: an east face (stepX 1), tilt 1, edge 0.3 and gap 0.1 give x = 1 and offsetX =
		// 0.4.
		blend.lastWallTarget = new SpiderWallPose(stepX * tilt, stepZ * tilt, stepX * distance * tilt, stepZ * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wallPose) {
		if (wallPose == null)
			return;
		// Translates first, then rolls around Z by 90°·x and pitches around X by -90°·z, so full
		// tilt is a 90° turn; a null pose leaves the stack unchanged.
		poseStack.translate(wallPose.offsetX(), 0.0, wallPose.offsetZ());
		poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F * wallPose.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F * wallPose.z()));
	}
}
