/*
 * Renders ScorpionImpalerEntity through GeckoLib at a base scale of 20 times the entity's preview
 * scale, tilting the body by a cached terrain pitch, and can replay the same pose steps on a fresh
 * PoseStack to report world-space bone positions (a rider seat point, a map of bone frames and
 * model bounds). ultimateSampleSeat and geckoRendererBones run those steps without drawing: scale,
 * sleeping offset, applyRotations, a freshly built animation state, then a walk down the bone
 * hierarchy. During a real draw, render, actuallyRender and geckoGlowPass set the per-call fields
 * geckoGroundDrawInverse/geckoGroundDrawOrigin, gpuCapture and geckoGlowMask, and restore the
 * previous values in finally blocks. renderRecursively, renderCubesOfBone and renderCube read
 * those fields to choose between a debug marker, GPU mesh capture, glow-mask filtering, custom
 * cube geometry or the parent's drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.client.RiderBoneRenderer;
import net.lanvirel.client.UltimateModelRotation;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.lanvirel.entity.model.ScorpionImpalerModel;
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

/**
 * Besides drawing, this renderer answers seat, bone-frame and bounds queries by sampling the baked
 * model outside a normal frame.
 */
public class ScorpionImpalerRenderer extends GeoEntityRenderer<ScorpionImpalerEntity> implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public ScorpionImpalerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpionImpalerModel());
		// The shadow radius is fixed and does not follow the preview scale or the entity's own
		// scale.
		this.shadowRadius = 2f;
	}

	@Override
	public RenderType getRenderType(ScorpionImpalerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's choice of render type; visible ones use cutout with
		// back-face culling off, so faces show from both sides.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpionImpalerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// These two bones are hidden on every pre-render so they never draw; ultimateRotationPivot
		// also skips them when it picks the body root.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = 20f;
		// Both scale fields are reset to 20 each frame before super.preRender consumes them.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Skipped on re-renders so the preview scale is applied once per frame; a scale of exactly
		// 1 needs no call.
		if (!isReRender && previewScale != 1F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ScorpionImpalerEntity animatable) {
		// Returning 0 makes the parent's death tilt rotate by zero degrees, so a dying entity
		// stays upright.
		return 0;
	}

	@Override
	public Vec3 ultimateSampleSeat(Entity rawEntity, float partialTick, String name) {
		// Returns the world position of the named bone's pivot at this partial tick, or null for
		// another entity type, an unknown bone name or a non-finite scale.
		if (!(rawEntity instanceof ScorpionImpalerEntity entity))
			return null;
		getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		GeoBone bone = getGeoModel().getBone(name).orElse(null);
		if (bone == null)
			return null;
		PoseStack stack = new PoseStack();
		float visualScale = 20F * entity.geckoPreviewScale();
		// A NaN or infinite preview scale would make every later coordinate NaN, so sampling stops
		// here.
		if (!Float.isFinite(visualScale))
			return null;
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head stays within 85
		// degrees of it; past 50 degrees (2500 is 50 squared) the body turns a fifth of the way
		// further. Example: head 100, vehicle body 0 gives clamped 85, body 15, then 15 + 17 = 32,
		// net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted opposite its bed direction by its standing eye
				// height minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This goes through the overridden applyRotations below, so the sampled point gets the
		// same visual yaw and terrain tilt as the drawn model.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0F;
		float limbAmount = 0F;
		// Limb values stay 0 while riding or dead; babies swing three times as fast and the amount
		// is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3F;
			limbAmount = Math.min(1F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of the absolute x and z velocity meets the threshold and the limbs
		// are swinging; for velocity (0.02, 0, 0.04) the mean is 0.03.
		boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<ScorpionImpalerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Running the animations here updates the bone transforms to this partial tick, so
		// sampling changes bone state just as a draw would.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// The same 0.01 lift is applied before the bone walk in geckoRendererBones.
		stack.translate(0, 0.01f, 0);
		ultimateToSeat(stack, bone, true);
		// Transforming the origin gives the seat offset from the entity, which is added to the
		// interpolated entity position.
		Vector3f point = stack.last().pose().transformPosition(new Vector3f());
		double px = point.x;
		double py = point.y;
		double pz = point.z;
		return new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()) + px, Mth.lerp(partialTick, entity.yOld, entity.getY()) + py, Mth.lerp(partialTick, entity.zOld, entity.getZ()) + pz);
	}

	/**
	 * Recursing to the root first applies the transforms from root to leaf. Ancestors get the full
	 * translate, pivot, rotate, scale and unpivot sequence, but the target bone stops at its
	 * pivot, so the result is its pivot point without its own rotation or scale.
	 */
	private static void ultimateToSeat(PoseStack stack, GeoBone bone, boolean target) {
		if (bone.getParent() != null)
			ultimateToSeat(stack, bone.getParent(), false);
		RenderUtil.translateMatrixToBone(stack, bone);
		RenderUtil.translateToPivotPoint(stack, bone);
		if (!target) {
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
		}
	}

	/**
	 * Weak keys let a baked model's entry be dropped once nothing else holds that model.
	 */
	private final Map<Object, UltimateModelRotation.Pivot> ultimateRotationPivots = new WeakHashMap<>();

	/**
	 * Picks the top-level bone with the most bones in its subtree, keeping the first on a tie, and
	 * converts its pivot from model pixels to blocks (pivot Y 24 gives 1.5). A null model or no
	 * candidate root gives ZERO, and ZERO is cached like any other result.
	 */
	private UltimateModelRotation.Pivot ultimateRotationPivot(BakedGeoModel model) {
		if (model == null)
			return UltimateModelRotation.Pivot.ZERO;
		UltimateModelRotation.Pivot cached = ultimateRotationPivots.get(model);
		if (cached != null)
			return cached;
		GeoBone chosen = null;
		int largest = -1;
		for (GeoBone root : model.topLevelBones()) {
			String boneName = root.getName();
			if (boneName.equals("hitbox") || boneName.equals("tag_name"))
				continue;
			int size = ultimateRotationBoneCount(root);
			if (size > largest) {
				largest = size;
				chosen = root;
			}
		}
		UltimateModelRotation.Pivot pivot = chosen == null ? UltimateModelRotation.Pivot.ZERO : new UltimateModelRotation.Pivot(chosen.getPivotX() / 16.0, chosen.getPivotY() / 16.0, chosen.getPivotZ() / 16.0);
		ultimateRotationPivots.put(model, pivot);
		return pivot;
	}

	private static int ultimateRotationBoneCount(GeoBone bone) {
		// The count includes the bone itself, so a leaf counts 1.
		int count = 1;
		for (GeoBone child : bone.getChildBones())
			count += ultimateRotationBoneCount(child);
		return count;
	}

	/**
	 * One rotation sampler per entity; weak keys let removed entities be garbage-collected.
	 */
	private final Map<ScorpionImpalerEntity, UltimateModelRotation> ultimateRotationCache = new WeakHashMap<>();
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	private UltimateModelRotation.Angles ultimateRotation(ScorpionImpalerEntity entity, float partialTick) {
		Level world = entity.level();
		long tick = world.getGameTime();
		UltimateModelRotation cache = ultimateRotationCache.computeIfAbsent(entity, key -> new UltimateModelRotation());
		// needsSample decides from the world and game tick when to take a new sample; pitch, yaw
		// and roll passed to sample are always 0 here, so new samples add only terrain pitch.
		if (cache.needsSample(world, tick)) {
			double pitch = 0;
			double yaw = 0;
			double roll = 0;
			pitch = 0;
			yaw = 0;
			roll = 0;
			cache.sampleTerrainPitch(entity, world, tick, 3.5, 0.5, 60.0, 65.0, true);
			cache.sample(world, tick, pitch, yaw, roll);
		}
		// The sampled angles are interpolated by partialTick before the terrain pitch is merged
		// in.
		return cache.withTerrainPitch(cache.angles(partialTick, true), partialTick);
	}

	private void ultimateApplyRotation(PoseStack stack, UltimateModelRotation.Angles angles, UltimateModelRotation.Pivot bodyPivot) {
		if (angles == null)
			return;
		// Terrain pitch turns about the current origin, not the body pivot.
		if (angles.terrainPitch() != 0F)
			stack.mulPose(Axis.XP.rotationDegrees(angles.terrainPitch()));
		// With no extra pitch, yaw or roll, the pivot translation is skipped entirely.
		if (angles.pitch() == 0F && angles.yaw() == 0F && angles.roll() == 0F)
			return;
		double pivotX = bodyPivot.x() + 0;
		double pivotY = bodyPivot.y() + 0;
		double pivotZ = bodyPivot.z() + 0;
		// Translating to the pivot, rotating yaw then pitch then roll, and translating back turns
		// the model about its body root's pivot instead of the entity origin.
		stack.translate(pivotX, pivotY, pivotZ);
		stack.mulPose(Axis.YP.rotationDegrees(angles.yaw()));
		stack.mulPose(Axis.XP.rotationDegrees(angles.pitch()));
		stack.mulPose(Axis.ZP.rotationDegrees(angles.roll()));
		stack.translate(-pivotX, -pivotY, -pivotZ);
	}

	@Override
	protected void applyRotations(ScorpionImpalerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		// The parent receives the entity's visual yaw instead of the body yaw; the ground rotation
		// comes after, so it applies in the already-turned body frame.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
		ultimateApplyRotation(stack, ultimateRotation(entity, partialTick), ultimateRotationPivot(getGeoModel().getBakedModel(getGeoModel().getModelResource(entity))));
	}

		@Override
		public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
			if (!(rawEntity instanceof ScorpionImpalerEntity entity))
				return Map.of();
			BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			float visualScale = 20F * entity.geckoPreviewScale();
			if (!Float.isFinite(visualScale))
				return Map.of();
			stack.scale(visualScale, visualScale, visualScale);
			boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
			float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
			float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
			float netHeadYaw = headYaw - bodyYaw;
			if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
				bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
				float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
				bodyYaw = headYaw - clamped;
				if (clamped * clamped > 2500F)
					bodyYaw += clamped * 0.2F;
				netHeadYaw = headYaw - bodyYaw;
			}
			if (entity.getPose() == Pose.SLEEPING) {
				Direction bed = entity.getBedOrientation();
				if (bed != null) {
					float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
					stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
				}
			}
			float nativeScale = entity.getScale();
			stack.scale(nativeScale, nativeScale, nativeScale);
			applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
			float limbSwing = 0F;
			float limbAmount = 0F;
			if (!shouldSit && entity.isAlive()) {
				limbAmount = entity.walkAnimation.speed(partialTick);
				limbSwing = entity.walkAnimation.position(partialTick);
				if (entity.isBaby())
					limbSwing *= 3F;
				limbAmount = Math.min(1F, limbAmount);
			}
			float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
			Vec3 velocity = entity.getDeltaMovement();
			boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<ScorpionImpalerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
			stack.translate(0, 0.01f, 0);
			java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
			Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			// Frames with non-finite values are left out rather than stored.
			if (modelFrame.finite())
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			// When the selected set is non-null, the walk skips any bone outside it together with
			// that bone's subtree; a null requested set records every bone visited.
			java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
			for (GeoBone root : sourceModel.topLevelBones()) {
				// Output is capped at 1024 entries, checked before each root and each child.
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
			return java.util.Map.copyOf(result);
		}

		/**
		 * Depth past 128 or a full map ends the branch. pushPose/popPose in try/finally give each
		 * sibling its parent's transform, even if a step throws.
		 */
		private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
			if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
				return;
			stack.pushPose();
			try {
				RenderUtil.translateMatrixToBone(stack, bone);
				RenderUtil.translateToPivotPoint(stack, bone);
				RenderUtil.rotateMatrixAroundBone(stack, bone);
				RenderUtil.scaleMatrixForBone(stack, bone);
				if (requested == null || requested.contains(bone.getName())) {
					org.joml.Matrix4f m = stack.last().pose();
					// The frame holds the bone's pivot after rotation and scale, and its axes as
					// transformed unit points minus the pivot. The axes therefore carry scale too:
					// with a stack scale of 20 and a bone scale of 2, each axis vector is 40 long.
					org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
					org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1F, 0F, 0F));
					org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0F, 1F, 0F));
					org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0F, 0F, 1F));
					GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
							new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
					if (frame.finite())
						result.put(bone.getName(), frame);
				}
				// Children are walked after the unpivot, in the same order as ultimateToSeat
				// applies ancestor transforms.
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

		private float ultimateVisualYaw(ScorpionImpalerEntity entity, float partialTick, float vanillaYaw) {
		// The entity works out the displayed yaw from the body yaw the renderer would otherwise
		// use.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}
	@Override
	public void actuallyRender(PoseStack stack, ScorpionImpalerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// The outer capture is saved and cleared so a nested render starts without one; finally
		// restores it.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// A mesh is chosen only on the first pass when AnimatedWorldMesh is available; alpha
			// comes from the top byte of the ARGB colour.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// While a capture is set, renderCubesOfBone samples bone poses into it instead of
			// writing vertices.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, ((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			// With a capture active, the bone's pose is recorded and no vertices are emitted for
			// it.
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris bone path runs only outside a glow pass; a false return from renderBone falls
		// through to the parent.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Another entity type gives three zero extents.
		if (!(raw instanceof ScorpionImpalerEntity entity))
			return new double[3];
		double scale = 20.0 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Each axis is scaled by 20 times the preview scale times the entity scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the glow mask only while draw runs and restores the previous one afterwards, so nested
	 * passes unwind correctly; while it is set, renderCube drops cubes that the mask hides.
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
	public void render(ScorpionImpalerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// With debug drawing on, stores the inverse of the incoming pose and the world origin
			// (interpolated position plus render offset), so renderRecursively can map bone poses
			// back into world space.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, ScorpionImpalerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
			float partial, int light, int overlay, int colour) {
		// Skipped on re-renders so each marker is drawn once per frame.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying by the stored inverse removes the camera-relative part of the pose,
			// leaving the bone pivot's offset from the render origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible are skipped; a
		// true return from CubeGeometrySupport.render means the cube is already drawn.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
