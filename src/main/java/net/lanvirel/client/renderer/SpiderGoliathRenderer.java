/*
 * Draws a GeckoLib-animated entity and tilts it onto walls using a wall pose that is smoothed per
 * entity. It also rebuilds animated bone frames and scaled bounds for outside callers. render
 * pushes the wall pose before the parent render. applyRotations swaps in a yaw pulled toward the
 * wall. actuallyRender may open a GPU capture that renderCubesOfBone feeds in place of emitting
 * vertices. geckoGlowPass limits which cubes renderCube draws. geckoRendererBones replays the same
 * pose and animation into a fresh PoseStack and walks the bones into position-and-axis frames. The
 * capture, glow mask and ground-debug fields are saved on entry and restored in finally blocks, so
 * a call that throws cannot leave them changed.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderGoliathEntity;
import net.lanvirel.entity.layer.SpiderGoliathLayer;
import net.lanvirel.entity.model.SpiderGoliathModel;
import net.lanvirel.procedures.SpiderGoliathEntityVisualScaleProcedure;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderGoliathRenderer extends GeoEntityRenderer<SpiderGoliathEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bone poses and emits no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while non-null, renderCube drops cubes the mask
	 * hides and renderCubesOfBone skips the Iris bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry; paired with the origin below, it turns a bone
	 * pose back into a world position for ground debug markers. Both are null when debug drawing
	 * is off.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public SpiderGoliathRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderGoliathModel());
		this.shadowRadius = 1.5f;
		addRenderLayer(new SpiderGoliathLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderGoliathEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's choice. Otherwise the entity's own texture is used
		// with cutout and no backface culling, and the texture argument is ignored.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderGoliathEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int renderColor) {
		// These helper bones are hidden so they are not drawn with the body.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The scale fields are written before super.preRender so the parent sees this frame's
		// visual scale.
		float visualScale = (float) SpiderGoliathEntityVisualScaleProcedure.execute(animatable);
		scaleHeight = visualScale;
		scaleWidth = visualScale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is pushed only on the first pass, so re-render passes do not stack it
		// a second time.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
	}

	@Override
	protected float getDeathMaxRotation(SpiderGoliathEntity entityLivingBaseIn) {
		// Zero removes the sideways tip-over a dying entity would otherwise get.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderGoliathEntity entity))
			return Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		// Applies the same wall tilt that render() uses, so the bone frames match what is drawn.
		applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
		float visualScale = (float) SpiderGoliathEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		// A NaN or infinite scale returns no frames rather than frames full of non-finite numbers.
		if (!Float.isFinite(visualScale))
			return Map.of();
		poseStack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float lerpBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float lerpHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = lerpHeadRot - lerpBodyRot;
		// Riding clamps head yaw to ±85° from the vehicle's body. Example: head 100°, vehicle body
		// 0° gives a clamp of 85 and a body of 15. Since 85² = 7225 exceeds 2500, the body becomes
		// 32 and netHeadYaw becomes 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
			lerpBodyRot = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			float clampedNetHeadYaw = Mth.clamp(Mth.wrapDegrees(lerpHeadRot - lerpBodyRot), -85, 85);
			lerpBodyRot = lerpHeadRot - clampedNetHeadYaw;
			if (clampedNetHeadYaw * clampedNetHeadYaw > 2500f)
				lerpBodyRot += clampedNetHeadYaw * 0.2f;
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				// A sleeping body is shifted against the bed direction by eye height minus 0.1.
				float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-bedDirection.getStepX() * eyePosOffset, 0.0F, -bedDirection.getStepZ() * eyePosOffset);
			}
		}
		float ageInTicks = entity.tickCount + partialTick;
		float nativeScale = entity.getScale();
		poseStack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, poseStack, ageInTicks, lerpBodyRot, partialTick, nativeScale);
		float limbSwingAmount = 0;
		float limbSwing = 0;
		// Limb swing stays zero when riding or dead. Otherwise the amount is capped at 1, and the
		// phase is tripled for babies.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 movement = entity.getDeltaMovement();
		// Counts as moving when the mean of |dx| and |dz| reaches the threshold and limbs are
		// swinging. Example: dx 0.1 and dz 0.05 give 0.075.
		boolean motion = (float) (java.lang.Math.abs(movement.x) + java.lang.Math.abs(movement.z)) / 2f >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		software.bernie.geckolib.animation.AnimationState<SpiderGoliathEntity> state = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick,
				motion);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		// Yaw and pitch are passed negated, as this data ticket is built here.
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Poses the bones for this partial tick, so the matrices read during the walk reflect the
		// current animation.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		poseStack.translate(0f, 0.01f, 0f);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> frames = new java.util.LinkedHashMap<>();
		// The pose stack is relative to the model, so every frame is offset by this interpolated
		// world position.
		net.minecraft.world.phys.Vec3 modelOrigin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame root = GeckoRendererSources.modelFrame(poseStack, modelOrigin);
		if (root.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, root);
		// The walk descends only into bones in the selected set and records only the names in the
		// requested set. A null set means no filtering at that step.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, modelOrigin, frames, 0, requested, selected);
		}
		// Returns an unmodifiable copy, so callers cannot change the collected frames.
		return Map.copyOf(frames);
	}

	/**
	 * Applies GeckoLib's bone transform order: translate, move to pivot, rotate, then scale. It
	 * records a frame at the pivot, then moves away from the pivot before recursing so each child
	 * is placed relative to its parent. Every push is matched by a pop in finally. Recursion stops
	 * at 1024 frames or depth 128.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, net.minecraft.world.phys.Vec3 base, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requested,
			Set<?> selected) {
		if (frames.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		poseStack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(poseStack, bone);
			RenderUtil.translateToPivotPoint(poseStack, bone);
			RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			RenderUtil.scaleMatrixForBone(poseStack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f pose = poseStack.last().pose();
				// The axes are transformed unit points minus the transformed origin, so they carry
				// scale. Example: a scale of 2 plus a translation of (1,0,0) gives at = (1,0,0)
				// and an x axis of (2,0,0).
				org.joml.Vector3f at = pose.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = pose.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
				org.joml.Vector3f y = pose.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
				org.joml.Vector3f z = pose.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(base.add(at.x, at.y, at.z), new net.minecraft.world.phys.Vec3(x.x - at.x, x.y - at.y, x.z - at.z),
						new net.minecraft.world.phys.Vec3(y.x - at.x, y.y - at.y, y.z - at.z), new net.minecraft.world.phys.Vec3(z.x - at.x, z.y - at.y, z.z - at.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, base, frames, depth + 1, requested, selected);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Starts from the entity's sampled yaw and turns it toward the wall by the tilt magnitude.
	 * Example: wall x = 0.6 and z = 0 give a blend of 0.6 and a wallYaw of atan2(-0.6, 0) = -90°,
	 * so the yaw moves 60% of the way to -90°.
	 */
	private float ultimateVisualYaw(SpiderGoliathEntity entity, float partialTick, float vanillaBodyYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
		SpiderWallPose wallPose = sampleSpiderWallPose(entity, partialTick);
		if (wallPose != null) {
			float blend = Math.min(1f, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
			if (blend > 0.001f) {
				// Turn toward the wall's horizontal normal, weighted by how far the body is tilted.
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
				yaw = net.minecraft.util.Mth.rotLerp(blend, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderGoliathEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
		// Replaces the parent's body yaw with the wall-adjusted yaw. geckoRendererBones reaches
		// this through the same call.
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, SpiderGoliathEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
		// The outer capture is saved and cleared so this render starts without one, and it is
		// restored in finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// The alpha comes from the top byte of the packed ARGB colour.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, (renderColor >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
			if (gpuCapture != null) {
				// Unpacks the ARGB colour. Example: 0x80FF0000 gives red 1 and alpha 128/255 ≈
				// 0.502. The buffer source must be a BufferSource for this cast to succeed.
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						(renderColor >> 16 & 255) / 255f, (renderColor >> 8 & 255) / 255f, (renderColor & 255) / 255f, (renderColor >>> 24) / 255f);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The Iris per-bone path is tried only outside a glow pass. If it reports the bone
		// handled, the normal cube path is skipped.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, color))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Other entity types get a three-element array of zeros.
		if (!(rawEntity instanceof SpiderGoliathEntity entity))
			return new double[3];
		double visualScale = SpiderGoliathEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// One combined factor, visual scale times preview scale times native scale, is applied to
		// all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * entity.getScale(), visualScale * entity.getScale(), visualScale * entity.getScale());
	}

	/**
	 * Runs the given render with the mask active and puts back the previous mask afterward, even
	 * if the render throws.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable render) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			render.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void render(SpiderGoliathEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		org.joml.Matrix4f previousInverse = geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 previousOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Stores the inverse of the entry pose; renderRecursively uses it to measure bone
				// positions relative to this frame.
				geckoGroundDrawInverse = new org.joml.Matrix4f(poseStack.last().pose()).invert();
				// The world origin includes the render offset, matching where the parent draws the
				// model.
				geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
						net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
						net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			// The wall tilt is pushed and popped here so the caller's stack is unchanged after
			// rendering.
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
	public void renderRecursively(PoseStack poseStack, SpiderGoliathEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass, only while debug data is captured, and only
		// for bones the support class selects.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack bonePose = new PoseStack();
			bonePose.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(bonePose, bone);
			RenderUtil.translateToPivotPoint(bonePose, bone);
			RenderUtil.rotateMatrixAroundBone(bonePose, bone);
			RenderUtil.scaleMatrixForBone(bonePose, bone);
			// Multiplying the entry inverse by the bone pose leaves the bone's position in the
			// coordinates the render started from, including wall tilt and animation. Adding the
			// origin gives its world position.
			org.joml.Vector3f modelPosition = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(bonePose.last().pose()).transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 actual = geckoGroundDrawOrigin.add(modelPosition.x, modelPosition.y, modelPosition.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
		// During a glow pass, cubes the mask hides are not drawn at all.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means the support class has already drawn this cube.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, color))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, color);
	}

	/**
	 * The x and z fields are signed tilt fractions along the wall face's step, and the offsets are
	 * the matching horizontal translation toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity smoothing state. The tick starts at MIN_VALUE so the first sample always
	 * advances. The active and contact ticks drive the three-tick grace periods in
	 * spiderWallTarget.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry disappear once its entity is no longer referenced elsewhere.
	 */
	private final WeakHashMap<SpiderGoliathEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Creates state only when the wall pose is active. Once per tick, current moves 20% toward the
	 * target, and the result interpolates previous to current by the partial tick. Example: from 0
	 * toward a target of 1, current is 0.2 after one tick, so partialTick 0.5 returns 0.1.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderGoliathEntity entity, float partialTick) {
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
			// When both the target and the smoothed pose are upright, the state is dropped and
			// null means no tilt.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.20f);
			// Snaps to the target once the combined tilt and offset differences each fall below
			// 0.002, ending the slow approach.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002d)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, net.minecraft.util.Mth.clamp(partialTick, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float progress) {
		return new SpiderWallPose(net.minecraft.util.Mth.lerp(progress, from.x(), to.x()), net.minecraft.util.Mth.lerp(progress, from.z(), to.z()),
				net.minecraft.util.Mth.lerp(progress, from.offsetX(), to.offsetX()), net.minecraft.util.Mth.lerp(progress, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(SpiderGoliathEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
		long tick = entity.tickCount;
		// Outside the active state, the tilt survives for 3 ticks after activity. A tickCount
		// below the recorded tick also ends it.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3)
			return upright;
		net.minecraft.world.phys.AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double above = box.getYsize() * 0.5d;
		// Probes downward by half the box height. The result is negative by how far the box could
		// fall, and zero on solid ground, which returns upright.
		double gravity = net.minecraft.world.phys.shapes.Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0d, -above, 0d)), -above);
		if (above <= 1.0E-6d || gravity >= -1.0E-6d)
			return upright;
		// Example: a box 2 tall probes 1 down; if it can fall 0.4, the amount is 0.4.
		float amount = (float) net.minecraft.util.Mth.clamp(-gravity / above, 0d, 1d);
		Direction face = entity.syncedSpiderWallFace();
		// A wall search runs only when no face is synced, using the last face as a hint.
		SpiderGoliathEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// For up to 3 ticks after losing contact, the last target is scaled so its magnitude
			// tracks the amount. Example: a last x of 0.8 and an amount of 0.4 give 0.4.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1f, amount / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity's centre to the box side facing the wall, plus any reported
		// gap.
		double distance = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		distance += contact == null ? 0d : contact.gap();
		// Example: an east face (step x 1), amount 0.5 and distance 1.5 give (0.5, 0, 0.75, 0).
		blend.lastWallTarget = new SpiderWallPose(x * amount, z * amount, distance * x * amount, distance * z * amount);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose pose) {
		if (pose == null)
			return;
		// Shifts toward the wall, then rolls 90° per unit of x about Z and pitches -90° per unit
		// of z about X. Null leaves the stack untouched.
		poseStack.translate(pose.offsetX(), 0d, pose.offsetZ());
		poseStack.mulPose(Axis.ZP.rotationDegrees(90f * pose.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90f * pose.z()));
	}

}
