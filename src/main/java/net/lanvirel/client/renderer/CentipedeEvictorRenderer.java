/*
 * Draws the centipede evictor through GeckoLib and adds a spider-wall pose that tilts and shifts
 * the model toward a wall it is near. It also adds an optional GPU mesh capture, glow-mask cube
 * filtering and ground debug markers. render applies the wall pose and records debug matrices.
 * actuallyRender opens a capture that renderCubesOfBone samples into instead of emitting vertices,
 * and renderCube filters cubes during a glow pass. geckoRendererBones replays the same transform
 * chain on a fresh stack to report world-space bone frames without drawing. Per-pass fields are
 * saved and restored in finally blocks so nested or failing calls leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.CentipedeEvictorEntity;
import net.lanvirel.entity.model.CentipedeEvictorModel;
import net.lanvirel.procedures.CentipedeEvictorEntityVisualScaleProcedure;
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

public class CentipedeEvictorRenderer extends GeoEntityRenderer<CentipedeEvictorEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a GPU mesh was selected; while set, bones are
	 * sampled into it rather than drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while non-null, cubes outside the mask are
	 * skipped and the bone-level CubeGeometrySupport path is bypassed.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, present only while ground debug draw is enabled;
	 * renderRecursively multiplies bone matrices by it to get offsets from geckoGroundDrawOrigin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public CentipedeEvictorRenderer(EntityRendererProvider.Context context) {
		super(context, new CentipedeEvictorModel());
		this.shadowRadius = 2f;
	}

	@Override
	protected float getDeathMaxRotation(CentipedeEvictorEntity entity) {
		// Zero keeps the dying model upright instead of rolling it onto its side.
		return 0;
	}

	@Override
	public RenderType getRenderType(CentipedeEvictorEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// No-cull cutout draws both faces of every quad; invisible entities keep the parent's
		// render type.
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CentipedeEvictorEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Helper bones are re-hidden on every pre-render, so they are never drawn even if the
		// baked model is shared.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		CentipedeEvictorEntity root = animatable;
		// The same factor goes to both width and height, so the visual scale stays uniform.
		float scale = (float) CentipedeEvictorEntityVisualScaleProcedure.execute(root);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass; a re-render reuses the already scaled stack and would
		// otherwise scale twice.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Builds bone frames by repeating the draw transforms without rendering: wall pose, visual
		// scale, sleeping offset, native scale, rotations, then the animation pose. Any other
		// entity type, or a non-finite scale, yields an empty map.
		if (!(rawEntity instanceof CentipedeEvictorEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();

		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		float visualScale = (float) CentipedeEvictorEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();

		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;

		// Riding a living vehicle makes the body follow the vehicle, with the head kept within 85
		// degrees of it; past 50 degrees (2500 is 50 squared) the body turns an extra fifth.
		// Example: head 100, vehicle body 0 gives clamped 85, body 15+17=32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}

		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping model is shifted back along the bed direction by eye height minus
				// 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;

		// Limb values stay zero while riding or dead, which stops walk cycles; babies swing three
		// times as fast and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3;
			limbAmount = Math.min(1, limbAmount);
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving requires the mean of the absolute X and Z velocity to reach the threshold and a
		// non-zero limb amount.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2
				>= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<CentipedeEvictorEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick,
				moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Animations must be applied before the walk, since the walk reads the bone rotations they
		// set.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// The lift comes before any frame is read, so the model frame and every bone frame include
		// it.
		stack.translate(0, 0.01F, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// Because the stack started from identity, its translation is relative to the interpolated
		// entity position, so the origin is added back to get world coordinates.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}

		// The walk treats a null requested set as "record every bone" and a null selected set as
		// "walk every bone".
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The result is capped at 1024 frames so a very large model cannot grow the map
			// without bound.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops past 1024 frames, past depth 128, or at bones outside the selected hierarchy; the
		// whole subtree below such a bone is then skipped.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		stack.pushPose();
		try {
			// Same order GeckoLib uses when drawing a bone, so the frame matches the drawn
			// geometry.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Axes are the transformed unit points minus the transformed origin, so they carry
				// the bone's rotation and scale. A pure 2x scale gives x = (2,0,0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Moving back off the pivot before recursing makes children start from the bone's
			// position, not its pivot; the pop in finally keeps the stack balanced on early
			// returns.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(CentipedeEvictorEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			// Turn the body to face away from the wall as it tilts onto it
			float tilt = Math.min(1, Math.abs(wall.x) + Math.abs(wall.z));
			// rotLerp takes the shorter way round. A full tilt on a face with x=1, z=0 gives
			// atan2(-1,0) = -90 degrees, and a tilt of 0.5 lands halfway there.
			if (tilt > 0.001F)
				yaw = Mth.rotLerp(tilt, yaw, (float) Math.toDegrees(Math.atan2(-wall.x, wall.z)));
		}
		return yaw;
	}

	@Override
	protected void applyRotations(CentipedeEvictorEntity entity, PoseStack poseStack, float ageInTicks,
			float rotationYaw, float partialTick, float nativeScale) {
		// Both super.render and geckoRendererBones reach this hook, so drawn and reported bones
		// share the wall-adjusted yaw.
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw),
				partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, CentipedeEvictorEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// The capture is cleared so a nested re-render draws normally instead of sampling into the
		// outer capture; finally restores it.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// The alpha comes from the top byte of the colour; the capture is marked translucent
			// only when the render type is entityTranslucent for this texture.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh gpuMesh = AnimatedWorldMesh.select(model, animatable, renderType, texture,
						bufferSource, (colour >>> 24) / 255F);
				if (gpuMesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(gpuMesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, colour);
			// Submitted once, after super has walked every bone. Colour 0xFF8040C0 unpacks to r
			// 0.502, g 0.251, b 0.753, a 1. The buffer source must be a BufferSource for this
			// cast.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 255) / 255F, ((colour >> 8) & 255) / 255F, (colour & 255) / 255F,
						(colour >>> 24) / 255F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		if (gpuCapture != null) {
			// No vertices are written for a sampled bone.
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The bone-level path applies only with Iris entity buffers and outside a glow pass; when
		// it returns false, per-cube drawing follows.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Model bounds are scaled uniformly by visual, preview and native scale; any other entity
		// gets {0,0,0}.
		if (raw instanceof CentipedeEvictorEntity entity) {
			double scale = CentipedeEvictorEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Runs draw with the mask set and restores the previous mask even if draw throws, so glow
	 * passes can nest.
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
	public void render(CentipedeEvictorEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the entry pose lets later bone matrices be turned into offsets from
				// the interpolated position plus render offset.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			// The push keeps the wall translation and rotations out of the caller's stack.
			poseStack.pushPose();
			try {
				applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
				super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
			} finally {
				poseStack.popPose();
			}
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, CentipedeEvictorEntity animatable, GeoBone bone,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass. The bone's own transforms are applied to a
		// copy, since the parent call applies them to the real stack afterward.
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
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			int colour) {
		// Cubes the mask hides are dropped; CubeGeometrySupport may draw a cube itself, otherwise
		// GeckoLib draws it.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	/**
	 * x and z are tilt weights along the wall face's step direction, and the offsets are the
	 * horizontal shift toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity easing state: previous and current are the poses at the last two ticks, and the
	 * tick fields drive grace periods of up to 3 ticks.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0, 0, 0, 0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry go once its entity is no longer referenced elsewhere.
	 */
	private final WeakHashMap<CentipedeEvictorEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(CentipedeEvictorEntity entity, float partialTick) {
		// Blend state is created only when the pose is active and is advanced once per tick. Each
		// tick it moves 20% toward the target, so 0 heading to 1 goes 0.2, 0.36, 0.488. It snaps
		// when within 0.002 and is dropped once target and pose are both upright.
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
			if (target.x() == 0 && target.z() == 0 && blend.current.x() == 0 && blend.current.z() == 0) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX())
							+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}
		// Within a tick the result interpolates from previous to current by the clamped partial
		// tick.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0, 1));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	// Tilt grows with how much of the lower half of the bounding box is blocked below
	private SpiderWallPose spiderWallTarget(CentipedeEvictorEntity entity, SpiderWallBlend blend) {
		// After the pose stops being active it is still computed for 3 ticks; a tick count below
		// the last active tick counts as a reset and returns upright.
		SpiderWallPose upright = new SpiderWallPose(0, 0, 0, 0);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// down is the allowed downward move within half the box height. For a box 2 tall: no floor
		// within 1 gives tilt 1, a floor 0.25 below gives 0.25, and resting on the floor gives
		// upright.
		double clearance = box.getYsize() * 0.5D;
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity,
				box.expandTowards(0, -clearance, 0)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		float tilt = (float) Mth.clamp(-down / clearance, 0, 1);
		// The synced face wins; otherwise contact is searched using the last face as a hint.
		// Without either, the last target is reused for 3 ticks, rescaled to the current tilt:
		// last x 0.8 and tilt 0.4 give x 0.4.
		Direction face = entity.syncedSpiderWallFace();
		CentipedeEvictorEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace)
				: null;
		if (face == null && contact == null) {
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity centre to the box side facing the wall, plus any contact gap.
		// Example: step x=1, half width 0.7, gap 0.1, tilt 0.5 give x 0.5 and offsetX 0.4.
		double edge = x > 0 ? box.maxX - entity.getX()
				: x < 0 ? entity.getX() - box.minX
						: z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0 : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// Translation comes first, then a roll of 90 degrees per unit x about Z and -90 per unit z
		// about X; null leaves the stack untouched.
		poseStack.translate(wall.offsetX(), 0, wall.offsetZ());
		poseStack.mulPose(Axis.ZP.rotationDegrees(90 * wall.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90 * wall.z()));
	}
}
