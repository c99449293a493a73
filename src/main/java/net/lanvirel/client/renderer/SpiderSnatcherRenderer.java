/*
 * Draws the spider snatcher with GeckoLib, tilting and shifting the whole model toward a wall it
 * braces against, and exposes per-bone world-space frames and default bounds to other code. Each
 * tick, spiderWallTarget derives a wall pose from collision checks, and sampleSpiderWallPose
 * smooths it using per-entity state kept in a weak map. That pose is applied both in render and in
 * geckoRendererBones, so drawn and sampled bones line up. Instance fields gpuCapture,
 * geckoGlowMask and the ground-debug matrix and origin hold per-call state: each is set for the
 * span of one call and put back in a finally block.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderSnatcherEntity;
import net.lanvirel.entity.layer.SpiderSnatcherLayer;
import net.lanvirel.entity.model.SpiderSnatcherModel;
import net.lanvirel.procedures.SpiderSnatcherEntityVisualScaleProcedure;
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
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderSnatcherRenderer extends GeoEntityRenderer<SpiderSnatcherEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	// Mesh capture for the current render pass; while set, bones are sampled into it
	// instead of being drawn into the host buffer.
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass. While set, renderCube drops cubes that are not visible
	 * under this mask, and renderCubesOfBone skips the Iris cube path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at entry to render, set only while ground debug drawing is
	 * enabled for the entity; renderRecursively uses it to turn a bone's pose into an offset from
	 * that entry pose.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset; the debug offsets computed in
	 * renderRecursively are added to it.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public SpiderSnatcherRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderSnatcherModel());
		this.shadowRadius = 2f;
		this.addRenderLayer(new SpiderSnatcherLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderSnatcherEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTicks) {
		// Invisible entities keep the default render type; otherwise the model uses cutout without
		// face culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTicks);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderSnatcherEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// These bones are hidden on every pre-render, so they never show even if an animation
		// reveals them.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The visual scale goes into GeckoLib's width and height scale fields, not into the pose
		// stack.
		float visualScale = (float) SpiderSnatcherEntityVisualScaleProcedure.execute(animatable);
		this.scaleHeight = visualScale;
		this.scaleWidth = visualScale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale goes onto the stack only on the first pass, not on re-render passes,
		// and is skipped when it is exactly 1.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/**
	 * Rebuilds the render transform chain on a fresh stack without drawing: wall pose, combined
	 * scale, entity scale, rotations, then a run of the animations for this partial tick. It then
	 * walks the bones and records each one's origin and axes in world space. Returns an empty map
	 * for other entity types or a non-finite scale.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderSnatcherEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		// Both factors go straight onto this stack, e.g. a visual scale of 1.5 and a preview scale
		// of 2 give 3.
		float visualScale = (float) SpiderSnatcherEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float lerpBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float lerpHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = lerpHeadRot - lerpBodyRot;
		// While riding a living entity, body yaw follows the vehicle and the head-body gap is
		// clamped to ±85. Past 50 degrees (2500 is 50 squared), the body is nudged 20% toward the
		// head. Example: head 100, vehicle body 0 gives a clamped gap of 85, body 15, then 15 + 17
		// = 32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity animatable) {
			lerpBodyRot = Mth.rotLerp(partialTick, animatable.yBodyRotO, animatable.yBodyRot);
			float yawDiff = Mth.wrapDegrees(lerpHeadRot - lerpBodyRot);
			float clampedYawDiff = Mth.clamp(yawDiff, -85, 85);
			lerpBodyRot = lerpHeadRot - clampedYawDiff;
			if (clampedYawDiff * clampedYawDiff > 2500)
				lerpBodyRot += clampedYawDiff * 0.2F;
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}
		// A sleeping entity with a bed direction is shifted against that direction by its standing
		// eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bedDirection.getStepX() * eyePosOffset, 0.0F, -bedDirection.getStepZ() * eyePosOffset);
			}
		}
		float scale = entity.getScale();
		stack.scale(scale, scale, scale);
		// Goes through this class's applyRotations override, so the yaw is first blended toward
		// the wall facing.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, lerpBodyRot, partialTick, scale);
		float limbSwing = 0;
		float limbSwingAmount = 0;
		// Limb swing stays zero while sitting or dead; babies swing three times as fast, and the
		// swing amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		double motion = entity.getDeltaMovement().x;
		double motion2 = entity.getDeltaMovement().z;
		// Mean of the absolute X and Z velocities; the entity counts as moving only if this
		// reaches the threshold and the swing amount is non-zero.
		float f2 = (float) (Math.abs(motion) + Math.abs(motion2)) / 2;
		boolean isMoving = f2 >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<SpiderSnatcherEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Additional state data must be added before handleAnimations runs, so that the bone
		// transforms read below reflect this partial tick.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are computed relative to this interpolated position and then added to it.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The whole-model frame is stored under its own key, and only when all its values are
		// finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Requested names and the selected hierarchy limit the walk; a null set in the walk means
		// no filter.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries here and in every recursive step.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, bone, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy of the collected frames.
		return Map.copyOf(result);
	}

	/**
	 * Applies each bone's transforms in the same order as renderRecursively's diagnostic,
	 * recursing at most 128 levels deep and skipping bones outside the selected set. Push and pop
	 * sit in try/finally, so the caller's stack is restored even if a step throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A frame is taken at the pivot point after rotation and scale, and only for requested
			// names, or for every bone when requested is null.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The axes are differences between transformed unit points and the origin, so they
				// carry rotation and scale: a bone scaled by 2 with no rotation gets an x axis of
				// (2, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, because child transforms start from the
			// bone's own origin.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * Blends body yaw toward the wall's facing, weighted by the tilt size |x|+|z| capped at 1.
	 * Example: x = 0.5, z = 0 gives weight 0.5 and a wall yaw of atan2(-0.5, 0) = -90, so the yaw
	 * moves halfway to -90 along the shortest arc.
	 */
	private float ultimateVisualYaw(SpiderSnatcherEntity entity, float tickDelta, float bodyYaw) {
		float braceRot = bodyYaw;
		SpiderWallPose wallPose = sampleSpiderWallPose(entity, tickDelta);
		if (wallPose != null) {
			float wallWeight = Math.min(1f, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
			if (wallWeight > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
				braceRot = Mth.rotLerp(wallWeight, braceRot, wallYaw);
			}
		}
		return braceRot;
	}

	@Override
	protected void applyRotations(SpiderSnatcherEntity entity, PoseStack stack, float ageInTicks, float rotYaw, float partialTick, float scale) {
		super.applyRotations(entity, stack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotYaw), partialTick, scale);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderSnatcherEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int color) {
		// Clears any outer capture so this call decides on its own whether to capture, and
		// restores it afterwards. A mesh is chosen only on non-re-render passes, with the colour's
		// alpha passed as its opacity.
		AnimatedWorldMesh.Capture prev = gpuCapture;
		gpuCapture = null;
		try {
			if (!rerender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, rerender, partial, light, overlay, color);
			if (gpuCapture != null) {
				// Bones sampled during super.actuallyRender are submitted once, using the ARGB
				// colour split into channels: 0x80FF0000 gives red 1, green 0, blue 0, alpha
				// 128/255. Whenever a capture exists, buffers must be a BufferSource or the cast
				// throws.
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
			}
		} finally {
			gpuCapture = prev;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While capturing, the bone is sampled into the mesh and nothing goes to the vertex
		// consumer.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers, cubes are drawn through CubeGeometrySupport outside glow passes.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	/**
	 * Scales the model's bounds uniformly by visual scale times preview scale times entity scale;
	 * other entity types get three zeros.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderSnatcherEntity entity) {
			double scale = SpiderSnatcherEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Sets the mask only while draw runs and puts back the previous value, so nested glow passes
	 * unwind correctly.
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

	/**
	 * Wraps super.render in a pushed pose carrying the wall tilt, so the whole entity draw, layers
	 * included, is tilted. The ground-debug fields are set or cleared first and restored on exit.
	 */
	@Override
	public void render(SpiderSnatcherEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		Matrix4f before = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Taken before the wall pose is pushed, so multiplying it by a bone's pose later
				// gives the bone's position relative to this entry pose.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			poseStack.pushPose();
			try {
				applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
				super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			} finally {
				poseStack.popPose();
			}
		} finally {
			geckoGroundDrawInverse = before;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, SpiderSnatcherEntity animatable, GeoBone bone,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Runs only on the first pass, when debug data exists and a marker is wanted for this
		// bone. The bone transform goes onto a copy of the current pose, so the real stack is left
		// untouched.
		if (!isReRender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
				packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		// During a glow pass, cubes the mask hides are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport has already drawn the cube.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	/**
	 * x and z are tilt weights, each a face step times braceGap and so within -1 to 1; the offsets
	 * are translations along X and Z.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/** Per-entity wall pose smoothing state, advanced toward the wall target once per tick. */
	private static final class SpiderWallBlend {
		/**
		 * Starting at the minimum value makes the first sample always compute a target.
		 */
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys drop entries once an entity is no longer referenced elsewhere; entries are also
	 * removed once the pose has fully settled upright.
	 */
	private final WeakHashMap<SpiderSnatcherEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Creates state only when the entity's wall pose is active, and advances it once per tick.
	 * Each advance moves current 20% toward the target, snapping to it within 0.002. Returns
	 * previous and current interpolated by the partial tick. Example: with current 0 and a target
	 * of 1, x goes 0.2, then 0.36.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderSnatcherEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Both target and current are upright, so the state is dropped and null tells
			// applySpiderWallPose to do nothing.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX())
							+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				Mth.lerp(weight, from.x(), to.x()),
				Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()),
				Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Computes the wall pose the entity should settle into this tick, returning upright when it is
	 * not bracing.
	 */
	private SpiderWallPose spiderWallTarget(SpiderSnatcherEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3) {
			return upright;
		}

		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Tilt scales with how far the box could drop within half its height.
		double colliderGroundGap = box.getYsize() * 0.5D;
		// Gives the downward movement the box is allowed, from 0 down to minus the gap. Example:
		// height 1 gives a gap of 0.5; ground 0.2 below gives travel -0.2, so braceGap is 0.4.
		// Resting on the ground gives travel 0 and an upright pose.
		double groundTravel = Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0.0D, -colliderGroundGap, 0.0D)),
				-colliderGroundGap);
		if (!(colliderGroundGap <= 1.0e-6D) && !(groundTravel >= -1.0e-6D)) {
			float braceGap = (float) Mth.clamp(-groundTravel / colliderGroundGap, 0.0D, 1.0D);
			Direction syncedFace = entity.syncedSpiderWallFace();
			// A synced face takes precedence; a local contact search runs only without one and is
			// seeded with the last face.
			SpiderSnatcherEntity.SpiderWallContact contact = syncedFace == null
					? entity.findSpiderWallContact(blend.wallFace) : null;
			if (syncedFace == null && contact == null) {
				// For up to 3 ticks after the last contact, the last target is held, scaled by the
				// current braceGap relative to that target's size. Example: last x 0.8 and
				// braceGap 0.4 give weight 0.5, so x is 0.4.
				if (blend.lastWallTarget != null && tick >= blend.lastContactTick
						&& tick - blend.lastContactTick <= 3L) {
					float heldMaxGap = Math.max(Math.abs(blend.lastWallTarget.x())
							+ Math.abs(blend.lastWallTarget.z()), 1.0e-3f);
					return blendSpiderWall(upright, blend.lastWallTarget,
							Math.min(1f, braceGap / heldMaxGap));
				}
				return upright;
			}
			blend.lastContactTick = tick;
			blend.wallFace = syncedFace != null ? syncedFace : contact.direction();
			int faceX = blend.wallFace.getStepX();
			int faceZ = blend.wallFace.getStepZ();
			// edgeOffset is the distance from the entity's centre to the box side facing the wall,
			// e.g. maxX minus X for an east-facing step. The final branch covers negative Z and
			// any face with no horizontal step.
			double edgeOffset;
			if (faceX > 0) {
				edgeOffset = box.maxX - entity.getX();
			} else if (faceX < 0) {
				edgeOffset = entity.getX() - box.minX;
			} else if (faceZ > 0) {
				edgeOffset = box.maxZ - entity.getZ();
			} else {
				edgeOffset = entity.getZ() - box.minZ;
			}
			// The contact's gap is added only when the contact came from the local search.
			double targetGap = edgeOffset + (contact == null ? 0.0D : contact.gap());
			// Tilt and offset are both scaled by braceGap, so the model slides toward the wall as
			// it tilts.
			blend.lastWallTarget = new SpiderWallPose(
					faceX * braceGap, faceZ * braceGap, faceX * targetGap * braceGap,
					faceZ * targetGap * braceGap);
			return blend.lastWallTarget;
		}

		return upright;
	}

	/**
	 * Translates first, then rolls 90 × x degrees about Z and pitches -90 × z about X, so a full
	 * weight of 1 turns the model onto the wall; a null pose leaves the stack unchanged.
	 */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}
}
