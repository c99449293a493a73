/*
 * Draws a tamed tarantula through GeckoLib, tilting its body toward a wall it is climbing, and
 * also reports world-space bone frames and scaled model bounds to outside callers. Wall-tilt state
 * is kept per entity in a weak map, advanced once per tick and interpolated by partial tick. Both
 * render and geckoRendererBones apply that wall pose before any other transform, so reported
 * frames follow the drawn body. The GPU capture, glow mask and debug-draw fields are set only for
 * the length of one call and restored in finally blocks, so nested calls leave the outer values
 * intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.layer.TamedTarantulaLayer;
import net.lanvirel.entity.model.TamedTarantulaModel;
import net.lanvirel.procedures.TamedTarantulaScaleProcedure;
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

public class TamedTarantulaRenderer extends GeoEntityRenderer<TamedTarantulaEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender once a mesh has been selected; renderCubesOfBone then
	 * samples each bone into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Emissive mask active during geckoGlowPass; while set, renderCube drops cubes the mask hides
	 * and renderCubesOfBone skips the alternate geometry path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Set only by render while debug drawing is enabled: the inverse of the incoming pose matrix,
	 * and the interpolated world position plus render offset, which renderRecursively uses to turn
	 * bone positions into world coordinates.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public TamedTarantulaRenderer(EntityRendererProvider.Context context) {
		super(context, new TamedTarantulaModel());
		this.shadowRadius = 1.3f;
		this.addRenderLayer(new TamedTarantulaLayer(this));
	}

	@Override
	public RenderType getRenderType(TamedTarantulaEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's choice of type; visible ones use a cutout type that
		// draws faces from both sides.
		return animatable.isInvisible()
			? super.getRenderType(animatable, texture, bufferSource, partialTick)
			: RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TamedTarantulaEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			int colour) {
		// The hitbox and tag_name bones stay in the model but are never drawn; the hidden flag is
		// set on the baked model itself.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = (float) TamedTarantulaScaleProcedure.execute(animatable);
		// The parent preRender applies scaleWidth and scaleHeight, so they must be set before the
		// super call.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		// Előnézeti nagyítás csak az első rajzolásnál.
		float previewScale = animatable.geckoPreviewScale();
		// A preview scale of exactly 1 would change nothing, and re-render passes skip it.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TamedTarantulaEntity animatable) {
		// Zero removes the sideways roll normally applied on death.
		return 0f;
	}

	// A csontok világbeli keretei, a játékbeli renderpózzal azonos módon számolva.
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TamedTarantulaEntity entity))
			return Map.of();
		// The model's bones are driven below by the same animation pass as rendering, so they
		// carry this frame's animated transforms.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Applied first, as in render, so the wall tilt wraps every later transform.
		applySpiderWallPose(stack, this.sampleSpiderWallPose(entity, partialTick));
		// A NaN or infinite scale from the procedure or preview gives an empty map rather than
		// non-finite frames.
		float scale = (float) TamedTarantulaScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(scale))
			return Map.of();
		stack.scale(scale, scale, scale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// A riding head may turn at most 85 degrees from the vehicle's body, and past 50 degrees
		// (2500 = 50²) the body follows by a fifth of the angle. Example: head 100, vehicle body 0
		// gives clamped 85, body 15 plus 17 = 32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingVehicle) {
			bodyYaw = Mth.rotLerp(partialTick, livingVehicle.yBodyRotO, livingVehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float push = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * push, 0.0f, -bed.getStepZ() * push);
			}
		}
		// Despite its name this holds the entity's own scale; it scales the stack and is passed as
		// the scale argument of applyRotations.
		float flipDegrees = entity.getScale();
		stack.scale(flipDegrees, flipDegrees, flipDegrees);
		float ageInTicks = entity.tickCount + partialTick;
		// The overridden applyRotations swaps in the wall-adjusted visual yaw here too.
		this.applyRotations(entity, stack, ageInTicks, bodyYaw, partialTick, flipDegrees);
		float limbSwingAmount = 0f;
		float limbSwing = 0f;
		// Limb animation runs only for a living entity that is not riding; babies swing three
		// times as fast and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Example: velocity x 0.1, z 0.0 averages to 0.05, which counts as moving only if it
		// reaches the threshold and the limbs are swinging.
		boolean isMoving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0f;
		// Builds the same animation state data as a render pass, then runs handleAnimations so the
		// bones hold the current animated pose before they are walked.
		AnimationState<TamedTarantulaEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTick);
		stack.translate(0.0f, 0.01f, 0.0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are stored as this interpolated world position plus the model-space offsets
		// computed from the stack.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// Restricts the walk to branches holding requested bones; inside the walk a null set
		// disables that filter.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone rootBone : sourceModel.topLevelBones()) {
			// At most 1024 frames are collected, checked here and before each bone and child.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, rootBone, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that records one frame per requested bone; the push and pop in try/finally
	 * put the stack back in the caller's state even if a bone transform throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			// The frame is taken at the bone's pivot after rotation and scale; translating away
			// from the pivot afterwards gives children the full parent transform.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f matrix = stack.last().pose();
				// Transforming the origin and the three unit axes, then subtracting the origin,
				// yields axis vectors that keep the bone's scale; at scale 2 each axis has length
				// 2.
				Vector3f basis = matrix.transformPosition(new Vector3f());
				Vector3f xBasis = matrix.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f yBasis = matrix.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f zBasis = matrix.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(basis.x, basis.y, basis.z), new Vec3(xBasis.x - basis.x, xBasis.y - basis.y, xBasis.z - basis.z),
						new Vec3(yBasis.x - basis.x, yBasis.y - basis.y, yBasis.z - basis.z), new Vec3(zBasis.x - basis.x, zBasis.y - basis.y, zBasis.z - basis.z));
				// Frames with any non-finite value are dropped, so a bone may be absent from the
				// result.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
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
	 * A látható testelfordulás: falon a dőlés mértékében a fal felé fordul.
	 */
	private float ultimateVisualYaw(TamedTarantulaEntity entity, float partialTick, float vanillaYaw) {
		// Sampling the wall pose again here does not advance it twice, because the blend is
		// updated once per tick.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose pose = this.sampleSpiderWallPose(entity, partialTick);
		if (pose != null) {
			// Example: pose x 1, z 0 gives tilt 1 and wall yaw atan2(-1, 0) = -90 degrees, so the
			// yaw becomes -90; at tilt 0.5 it moves halfway along the shorter arc.
			float tilt = Math.min(1.0F, Math.abs(pose.x()) + Math.abs(pose.z()));
			if (tilt > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-pose.x(), pose.z()));
				yaw = Mth.rotLerp(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(TamedTarantulaEntity entity, PoseStack stack, float accumulatedYaw, float lockedYaw, float partialTick, float scale) {
		// Only the body yaw argument is replaced, with the wall-adjusted visual yaw.
		super.applyRotations(entity, stack, accumulatedYaw, this.ultimateVisualYaw(entity, partialTick, lockedYaw), partialTick, scale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TamedTarantulaEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int color) {
		// The capture is cleared before work begins, so a re-render pass or nested call never
		// samples into an outer pass's mesh.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType,
						texture, bufferSource, (color >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
			// Bones were sampled into the capture during the parent pass; here the packed ARGB
			// color is unpacked into 0..1 channels, so 0x80FF0000 gives red 1, green 0, blue 0 and
			// alpha about 0.5.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
		if (this.gpuCapture != null) {
			// Records the bone pose for the captured mesh and emits no vertices.
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null) {
			// If the alternate path returns false, the bone falls through to normal cube drawing.
			if (CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, color))
				return;
		}
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof TamedTarantulaEntity entity))
			return new double[3];
		double scale = TamedTarantulaScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The model's bounds are scaled uniformly by the procedure scale times preview scale times
		// entity scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	// A rajzolás idejére beállítja az emisszív maszk textúráját, utána visszaállítja.
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// Saving and restoring the previous mask lets glow passes nest.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(TamedTarantulaEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Hibakereső rajzoláshoz: a renderstack inverze és a világbeli origó.
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose matrix is copied before inverting, so the live stack matrix is not
				// changed.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			// The wall pose sits in its own push and pop, so the tilt does not leak into the
			// caller's stack.
			poseStack.pushPose();
			try {
				// Falmászás: a test a fal síkjához dől.
				applySpiderWallPose(poseStack, this.sampleSpiderWallPose(entity, partialTick));
				super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			} finally {
				poseStack.popPose();
			}
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, TamedTarantulaEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int color) {
		// For a marked bone on the first pass, the bone transform is rebuilt on a fresh stack,
		// multiplied by the stored inverse to get its offset from the render origin, then added to
		// the world origin.
		if (!isReRender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
		// With a glow mask active, cubes the mask does not show are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// Custom cube geometry takes over when it reports success; otherwise the standard cube
		// drawing runs.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, color))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, color);
	}

	/**
	 * x and z are tilt fractions signed by the wall's step (each in -1..1); offsets are the
	 * sideways shift applied before rotating.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity blend state: the tick last advanced, the last wall face used as a search hint,
	 * the last active and last contact ticks for the three-tick grace, and previous and current
	 * poses for partial-tick interpolation.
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
	 * Weak keys let entries go once an entity is no longer referenced; entries are also removed
	 * when the pose settles upright.
	 */
	private final WeakHashMap<TamedTarantulaEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(TamedTarantulaEntity entity, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			// Nincs folyamatban lévő átmenet és a falpóz sem aktív.
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			// Once both the target and the current pose are upright, the entry is removed and null
			// means no tilt.
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Tickenként 20%-kal közelít a célhoz.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// The combined difference must be under 0.002 for the tilts and for the offsets before
			// it snaps to the target.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D) {
				// Elég közel: ráugrik a célra.
				blend.current = target;
			}
			blend.tick = tick;
		}
		// partialTick is clamped so interpolation never overshoots the two stored poses.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				Mth.lerp(weight, from.x(), to.x()),
				Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()),
				Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(TamedTarantulaEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long tick = entity.tickCount;
		// Inaktív falpóz után legfeljebb 3 tickig számol még célt.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
			return upright;
		// A dőlés mértéke a test alatti szabad tér arányából adódik.
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Tilt is the share of half the box height that is free below. Example: height 1,
		// clearance 0.5; a floor 0.1 below gives down -0.1 and tilt 0.2, and a resting entity with
		// down near 0 stays upright.
		double clearance = box.getYsize() * 0.5D;
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0, -clearance, 0.0)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		float tilt = (float) Mth.clamp(-down / clearance, 0.0D, 1.0D);
		Direction face = entity.syncedSpiderWallFace();
		// A synced face is used as is; only without one is a contact searched, using the last face
		// as a hint, and only a found contact adds its gap.
		TamedTarantulaEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// A kegyelmi idő alatt a legutóbbi cél a dőléssel arányosan halványul.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// A peremvonaltól a fal síkjáig mérjük, hogy a test SOSE kandikáljon benne.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0D : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wall) {
		// A null pose leaves the stack untouched.
		if (wall == null)
			return;
		poseStack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
		// Full tilt toward positive x rolls 90 degrees about Z; full tilt toward positive z
		// pitches -90 degrees about X.
		poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}

}
