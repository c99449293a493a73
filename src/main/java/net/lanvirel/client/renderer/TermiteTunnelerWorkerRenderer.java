/*
 * Draws the termite tunneler worker through GeckoLib and tilts it onto walls it climbs, then gives
 * other renderer code its bone frames and bounds. render adds a smoothed wall tilt
 * (sampleSpiderWallPose, with per-entity state in a WeakHashMap) before handing off to the
 * superclass. geckoRendererBones rebuilds the same transforms on a fresh stack, runs the
 * animations and walks the bones into world-space frames. The gpuCapture, glow-mask and
 * ground-debug fields hold per-call state; each is saved on entry and restored in a finally block,
 * so nested calls stay separate.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.lanvirel.entity.model.TermiteTunnelerWorkerModel;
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

import org.jetbrains.annotations.Nullable;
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

public class TermiteTunnelerWorkerRenderer extends GeoEntityRenderer<TermiteTunnelerWorkerEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender pass that selected a mesh. While set,
	 * renderCubesOfBone samples bone poses into it instead of emitting cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	public TermiteTunnelerWorkerRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerWorkerModel());
		shadowRadius = 0.5F;
	}

	@Override
	public RenderType getRenderType(@Nullable TermiteTunnelerWorkerEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass render type; visible ones use cutout with no
		// backface culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerWorkerEntity animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// The hitbox and tag_name bones are hidden before every render, so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The fixed factor 3 must match the 3 used in geckoRendererBones and
		// geckoRendererDefaultBounds, or bone frames and bounds drift from the drawn model.
		this.scaleHeight = this.scaleWidth = 3;
		float geckoPreviewScale = animatable.geckoPreviewScale();
		// Preview scale is applied only on the primary pass, and is skipped when it equals 1.
		if (!isReRender && geckoPreviewScale != 1) {
			poseStack.scale(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerWorkerEntity animatable) {
		// A maximum death rotation of 0 keeps the dying entity from tipping over.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTick) {
		if (!(raw instanceof TermiteTunnelerWorkerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));

		PoseStack stack = new PoseStack();
		// The wall tilt comes first, matching render, where it is pushed before super.render adds
		// its own transforms.
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));

		float scale = 3 * entity.geckoPreviewScale();
		// A non-finite scale, for example from a NaN preview scale, returns no frames at all
		// rather than non-finite positions.
		if (!Float.isFinite(scale))
			return Map.of();
		stack.scale(scale, scale, scale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyRotation = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyRotation;
		// When riding a living vehicle, body yaw follows the vehicle and head offset is clamped to
		// ±85°. Beyond 50° (clamp² > 2500) the body turns an extra 20% of the offset. Example:
		// head 100°, vehicle 0° gives clamp 85, body 15 + 17 = 32, netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
			bodyRotation = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			float clamp = Mth.clamp(Mth.wrapDegrees(headYaw - bodyRotation), -85, 85);
			bodyRotation = headYaw - clamp;
			if (clamp * clamp > 2500)
				bodyRotation += clamp * 0.2f;
			netHeadYaw = headYaw - bodyRotation;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				float eyePosition = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bedDirection.getStepX() * eyePosition, 0.0F, -bedDirection.getStepZ() * eyePosition);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This reaches the override below, so the wall-facing yaw from ultimateVisualYaw is
		// applied here too.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyRotation, partialTick, nativeScale);

		float limbSwing = 0;
		float limbSwingAmount = 0;
		// Limbs animate only for a living entity that is not sitting. Babies swing three times as
		// fast, and the swing amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 motion = entity.getDeltaMovement();
		// Mean of absolute x and z speed. Example: motion (0.1, 0, -0.3) gives 0.2. Moving also
		// needs a nonzero limb amount.
		float partialVelocity = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2;
		boolean isMoving = partialVelocity >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<TermiteTunnelerWorkerEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
		// Advances this instance's bone transforms, so the walk below reads the current animated
		// pose.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTick);
		// Gecko places the model roughly one centimetre above the collision origin.
		stack.translate(0, 0.01, 0);

		LinkedHashMap<String, GeckoRendererBoneFrame> bones = new LinkedHashMap<>();
		Vec3 entityPosition = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, entityPosition);
		if (modelFrame.finite())
			bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(raw);
		// In the walk, a null requested set records every bone and a null selected set visits
		// every bone.
		var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The total is capped at 1024 entries, model frame included.
			if (bones.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, entityPosition, bones, 0, requested, selected);
		}
		return Map.copyOf(bones);
	}

	/**
	 * Applies GeckoLib's bone transforms in render order. Each frame has its origin at the
	 * transformed zero point plus the entity position, and its axes are the transformed unit
	 * vectors minus that point. Example: a bone moved up 1 with no rotation or scale gives p =
	 * (0,1,0) and x axis (1,0,0). Recursion stops past depth 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 entityOrigin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// The pop in finally keeps the stack balanced even when the child loop returns early on
		// the cap.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f matrix = stack.last().pose();
				Vector3f p = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = matrix.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = matrix.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						entityOrigin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Moving back off the pivot before recursing matches GeckoLib's order, so children
			// start from the bone's position and not its pivot.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, entityOrigin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * Turns yaw toward the wall in proportion to the tilt. Example: pose x = 1, z = 0 gives amount
	 * 1 and wallYaw atan2(-1, 0) = -90°, so yaw becomes -90°. At x = 0.5, rotLerp turns halfway
	 * along the shorter arc. A null pose (no wall state) keeps fallbackYaw.
	 */
	private float ultimateVisualYaw(TermiteTunnelerWorkerEntity entity, float partialTick, float fallbackYaw) {
		float yaw = fallbackYaw;
		SpiderWallPose wallPose = sampleSpiderWallPose(entity, partialTick);
		if (wallPose != null) {
			// Turn toward the wall side in proportion to how far the pose is tilted.
			float amount = Math.min(1f, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
			if (amount > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
				yaw = Mth.rotLerp(amount, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(TermiteTunnelerWorkerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, TermiteTunnelerWorkerEntity entity, BakedGeoModel model, @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Any outer capture is set aside so this pass never samples into it, and the finally block
		// puts it back.
		AnimatedWorldMesh.Capture enclosingCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture happens only on the primary pass, with a render type and an available mesh
			// backend. Alpha is the top byte of ARGB colour: 0x80FFFFFF gives 128/255 ≈ 0.50.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource,
						(colour >>> 24) / 255F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// After the superclass has sampled every bone into the capture, the mesh is submitted
			// with ARGB split into red (bits 16–23), green (8–15), blue (0–7) and alpha. This cast
			// requires bufferSource to be a BufferSource.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource,
						packedLight, packedOverlay, ((colour >> 16) & 255) / 255F, ((colour >> 8) & 255) / 255F,
						(colour & 255) / 255F, (colour >>> 24) / 255F);
		} finally {
			this.gpuCapture = enclosingCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// In capture mode only the bone pose is recorded; no vertices are written here.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and no glow pass, CubeGeometrySupport may draw the whole bone
		// itself. A true result means it did, so the superclass is skipped.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Non-worker entities get a zero-filled array of length 3.
		if (!(raw instanceof TermiteTunnelerWorkerEntity entity))
			return new double[3];
		double scale = 3 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The uniform factor 3 × preview × native scale equals the product of the two scales
		// applied in geckoRendererBones.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Set only during geckoGlowPass. While set, renderCube drops cubes the mask hides, and
	 * renderCubesOfBone skips the Iris bone path.
	 */
	@Nullable
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, set only while ground debug drawing is on. It maps bone
	 * marker positions back to an offset from the entity origin.
	 */
	@Nullable private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with geckoGroundDrawInverse to turn
	 * that offset into a world point.
	 */
	@Nullable private Vec3 geckoGroundDrawOrigin;

	/** Runs the draw so that only cubes visible in the given glow mask texture are rendered. */
	public void geckoGlowPass(ResourceLocation texture, Runnable drawModel) {
		// Saving the outer mask allows nested glow passes; the finally block restores it even if
		// the draw throws.
		ResourceLocation outerMask = this.geckoGlowMask;
		this.geckoGlowMask = texture;
		try { drawModel.run(); } finally { this.geckoGlowMask = outerMask; }
	}

	@Override
	public void render(TermiteTunnelerWorkerEntity animatable, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f outerInverse = this.geckoGroundDrawInverse;
		Vec3 outerOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(animatable)) {
				// The inverse is taken before the wall tilt is pushed, so debug marker points
				// include the tilt.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTick, animatable.xOld, animatable.getX()),
						Mth.lerp(partialTick, animatable.yOld, animatable.getY()),
						Mth.lerp(partialTick, animatable.zOld, animatable.getZ()))
						.add(getRenderOffset(animatable, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			// The tilt lives inside its own push/pop, so the caller's stack comes back unchanged.
			poseStack.pushPose();
			try {
				applySpiderWallPose(poseStack, sampleSpiderWallPose(animatable, partialTick));
				super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			} finally {
				poseStack.popPose();
			}
		} finally {
			this.geckoGroundDrawInverse = outerInverse;
			this.geckoGroundDrawOrigin = outerOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, TermiteTunnelerWorkerEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		if (!isReRender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// A fresh stack seeded with the current pose lets the bone transforms be applied
			// without touching the real render stack.
			PoseStack markerPose = new PoseStack();
			markerPose.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(markerPose, bone);
			RenderUtil.translateToPivotPoint(markerPose, bone);
			RenderUtil.rotateMatrixAroundBone(markerPose, bone);
			RenderUtil.scaleMatrixForBone(markerPose, bone);
			// Multiplying by the entry inverse removes everything above render entry, leaving the
			// bone's offset from the entity origin.
			Vector3f model = new Matrix4f(this.geckoGroundDrawInverse).mul(markerPose.last().pose()).transformPosition(new Vector3f());
			Vec3 point = this.geckoGroundDrawOrigin.add(model.x, model.y, model.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), point.x, point.y, point.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// In a glow pass, masked-out cubes are skipped. Otherwise CubeGeometrySupport gets first
		// chance, and the superclass draws only if it declines.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
	/**
	 * x and z are tilt fractions from spiderWallTarget: a face step of ±1 or 0 times verticality,
	 * which lies in 0..1. They become 90·x degrees about Z and -90·z degrees about X. The offsets
	 * are the matching sideways shift in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity smoothing state. tick guards the once-per-tick step. lastActiveTick and
	 * lastContactTick drive three-tick grace periods. previous and current are the two samples
	 * interpolated by partial tick.
	 */
	private static final class SpiderWallBlend {
		private int tick = Integer.MIN_VALUE;
		private Direction wallFace;
		private long lastActiveTick = Long.MIN_VALUE;
		private long lastContactTick = Long.MIN_VALUE;
		private SpiderWallPose lastWallTarget;
		private SpiderWallPose previous = new SpiderWallPose(0, 0, 0, 0);
		private SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries lapse with their entities. Entries are also removed once both target
	 * and current are upright.
	 */
	private final WeakHashMap<TermiteTunnelerWorkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * State is created only while the entity reports the pose as active. On each new tickCount,
	 * current moves 20% toward the target and snaps to it within 0.002. Example from 0 toward 1:
	 * 0.2, 0.36, 0.488. Repeated calls in a frame (render, bones, yaw) advance it at most once.
	 */
	private SpiderWallPose sampleSpiderWallPose(TermiteTunnelerWorkerEntity entity, float partialTick) {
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
			// Fully upright on both sides means nothing left to blend, so the state is dropped and
			// null means no transform.
			if (target.x() == 0 && target.z() == 0 && blend.current.x() == 0 && blend.current.z() == 0) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0, 1));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float amount) {
		return new SpiderWallPose(Mth.lerp(amount, from.x(), to.x()), Mth.lerp(amount, from.z(), to.z()),
				Mth.lerp(amount, from.offsetX(), to.offsetX()), Mth.lerp(amount, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(TermiteTunnelerWorkerEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0, 0, 0, 0);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3) {
			return upright;
		}

		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Probes downward by half the box height. supportedY is how far the box can fall before
		// colliding. Example: height 1 and floor 0.25 below give drop 0.5, supportedY -0.25,
		// verticality 0.5. Ground within 1e-6 gives upright.
		double drop = box.getYsize() * 0.5;
		double supportedY = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity,
				box.expandTowards(0, -drop, 0)), -drop);
		if (drop <= 1.0E-6 || supportedY >= -1.0E-6)
			return upright;
		float verticality = (float) Mth.clamp(-supportedY / drop, 0, 1);

		Direction face = entity.syncedSpiderWallFace();
		// A contact search runs only without a synced face, using the previous face as its
		// argument.
		TermiteTunnelerWorkerEntity.SpiderWallContact contact = face == null
				? entity.findSpiderWallContact(blend.wallFace)
				: null;
		if (face == null && contact == null) {
			// With no face or contact, the last target stays usable for 3 ticks after contact,
			// rescaled to current verticality. Example: last x = 1, verticality 0.4 gives factor
			// 0.4, so x = 0.4.
			if (blend.lastWallTarget == null || tick < blend.lastContactTick || tick - blend.lastContactTick > 3)
				return upright;
			return blendSpiderWall(upright, blend.lastWallTarget,
					Math.min(1, verticality / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
		}

		blend.lastContactTick = tick;
		blend.wallFace = face != null ? face : contact.direction();
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity's centre to the wall side of its box, plus any measured gap to the wall.
		double attachmentWidth = x > 0 ? box.maxX - entity.getX()
				: x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		// Example: face with step x = 1, maxX − X = 0.3 and gap 0.1 give lateral 0.4; at
		// verticality 1 the offset is 0.4 and the tilt x is 1.
		double lateralTravel = attachmentWidth + (contact == null ? 0 : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(x * verticality, z * verticality,
				x * lateralTravel * verticality, z * lateralTravel * verticality);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, @Nullable SpiderWallPose pose) {
		if (pose == null)
			return;
		// Translating first makes both rotations pivot about the shifted origin. Z is applied
		// before X, so the X rotation is in the Z-rotated frame.
		poseStack.translate(pose.offsetX(), 0, pose.offsetZ());
		poseStack.mulPose(Axis.ZP.rotationDegrees(90 * pose.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90 * pose.z()));
	}
}
