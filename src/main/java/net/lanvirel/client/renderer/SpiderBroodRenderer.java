/*
 * Draws a GeckoLib spider brood at a fixed 2.1 scale and tilts the drawn model onto nearby walls
 * with a per-entity wall pose that is eased once per tick and interpolated by partial tick. Both
 * the normal render path and the off-screen bone query apply that wall pose first, then the usual
 * GeckoLib scale, rotation and animation. The bone query replays that setup without drawing and
 * walks the bone tree to return world-space frames. During a normal pass with a GPU mesh
 * available, bone cubes are sampled into a capture instead of being emitted, and the capture is
 * submitted after the base render. Debug ground markers turn bone positions back into world
 * coordinates using the inverse of the pose at render entry.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderBroodEntity;
import net.lanvirel.entity.layer.SpiderBroodLayer;
import net.lanvirel.entity.model.SpiderBroodModel;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderBroodRenderer extends GeoEntityRenderer<SpiderBroodEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public SpiderBroodRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderBroodModel());
		this.shadowRadius = 0;
		this.addRenderLayer(new SpiderBroodLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderBroodEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the base render type; otherwise a cutout type without back-face
		// culling is used, so both sides of flat faces are drawn.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderBroodEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Both bones are hidden on every pass; ifPresent lets models that lack either bone render
		// unchanged.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 2.1 factor is hard-coded in geckoRendererBones and geckoRendererDefaultBounds,
		// so the three values have to change together.
		float scale = 2.1f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only when isReRender is false, so re-render passes do not
		// multiply it in again.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/**
	 * Replays the render setup (wall pose, scale, rotations, animation state) off-screen and returns world-space frames
	 * for the requested bones. The preview scale is applied too.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderBroodEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// The wall pose is applied outermost here, as in render, where it wraps the whole
		// super.render call.
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		float visualScale = 2.1f * entity.geckoPreviewScale();
		// A NaN or infinite preview scale returns no frames at all rather than frames built from
		// non-finite matrices.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and head yaw is clamped to
		// within 85 degrees of it; beyond 50 degrees (2500 is 50 squared) the body turns a further
		// 20 percent toward the head. Example: head 100, vehicle body 30 gives clamped 70, body
		// 30+14=44, netHeadYaw 56.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against its bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0.0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This is the overriding applyRotations below, so the wall-facing yaw adjustment is
		// included in the replayed frames.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0f;
		float limbAmount = 0.0f;
		// Limb swing and amount stay zero while sitting or dead; babies swing three times as fast
		// and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			limbAmount = Math.min(1.0f, limbAmount);
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Movement counts when the mean of absolute X and Z velocity reaches the motion threshold
		// and limbAmount is nonzero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= getMotionAnimThreshold(entity) && limbAmount != 0.0f;
		software.bernie.geckolib.animation.AnimationState<SpiderBroodEntity> state = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// State data must be added before handleAnimations runs, because that call poses the bones
		// that the walk below reads.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0f, 0.01f, 0.0f);

		// The map is filled in walk order, then returned as an unmodifiable copy.
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap is checked before each root as well as inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Depth-first walk: each bone pushes a pose and applies its own translation, pivot, rotation
	 * and scale. It records a frame when requested is null or names the bone, then moves back off
	 * the pivot so children inherit the transform. The walk stops at 1024 entries or depth over
	 * 128, and skips bones outside a non-null selected set; popPose in finally keeps the stack
	 * balanced on early returns.
	 */
	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.phys.Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				// Each axis is the image of a unit point minus the image of the origin, so axes
				// carry rotation and scale. Example: a pure scale of 2 gives an X axis of (2,0,0).
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0f, 0.0f, 0.0f));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0f, 1.0f, 0.0f));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x(), p.y(), p.z()),
						new net.minecraft.world.phys.Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
						new net.minecraft.world.phys.Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()),
						new net.minecraft.world.phys.Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	// Turns the sampled visual yaw toward the wall while a wall pose is active.
	private float ultimateVisualYaw(SpiderBroodEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive())
			return vanillaYaw;
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (tilt > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = net.minecraft.util.Mth.rotLerp(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderBroodEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	/**
	 * Non-null only inside a normal actuallyRender pass with a selected mesh; while set,
	 * renderCubesOfBone samples bones into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Inverse of the pose at render entry, set only while the debug ground draw is enabled; null
	 * disables the markers in renderRecursively.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	@Override
	public void actuallyRender(PoseStack stack, SpiderBroodEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved and restored in finally, so re-render and nested calls leave
		// it as they found it.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture bone transforms for the GPU mesh on the normal pass only.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Alpha comes from the top byte; the unsigned shift keeps 0xFF from turning
				// negative. The capture counts as translucent only when the type is the
				// entityTranslucent type for this texture.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitting requires buffers to be a BufferSource whenever a capture exists. Colour
			// channels come from packed ARGB; for example, 0xFF808080 gives about 0.502 for each
			// colour and 1 for alpha.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers, CubeGeometrySupport may draw the whole bone; if it returns
		// false the default cube rendering runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderBroodEntity entity) {
			// Model bounds are scaled uniformly by 2.1 times the preview scale times the native
			// scale; other entity types get three zeros.
			double scale = 2.1 * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	@Override
	public void render(SpiderBroodEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		// Both debug fields are saved and restored in finally, so a nested render cannot leave
		// stale values behind.
		org.joml.Matrix4f beforeInverse = geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse is taken before the wall pose is pushed, so markers later include
				// the wall tilt and the animated bone motion. The origin is the interpolated
				// position plus the render offset.
				geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
						net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()),
						net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()),
						net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			// The wall pose only transforms the rendered model; the hitbox is unchanged.
			stack.pushPose();
			try {
				applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
				super.render(entity, yaw, partial, stack, buffers, light);
			} finally {
				stack.popPose();
			}
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, SpiderBroodEntity entity, software.bernie.geckolib.cache.object.GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Only on first passes with debug data. The bone transform is rebuilt on a separate stack
		// seeded from the current pose, leaving the real stack untouched. Multiplying by the saved
		// inverse gives the bone origin relative to render entry, which is then added to the world
		// origin.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			org.joml.Vector3f point = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 actual = geckoGroundDrawOrigin.add(point.x(), point.y(), point.z());
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

	/**
	 * x and z are tilt fractions signed by the wall face's step; the offsets shift the model
	 * toward that wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Per-entity easing state: tick marks the last update, and previous and current are the two
	 * poses blended by partial tick. The two last ticks give a 3-tick grace period, and wallFace
	 * is passed as a hint to the next contact search.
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
	 * Weak keys let entries for unreferenced entities be dropped; entries are also removed once an
	 * entity settles upright.
	 */
	private final WeakHashMap<SpiderBroodEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * No entry is created until the wall pose first becomes active. Current eases 20 percent
	 * toward the target once per tickCount change. Example: from 0 toward 1 it reads 0.2, 0.36,
	 * 0.488. When target and current are both upright the entry is removed and null is returned,
	 * so applySpiderWallPose does nothing.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderBroodEntity entity, float partial) {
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
			// Snap to the target once the blended pose is close enough.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}
		// Partial tick is clamped to 0..1 so the result stays between previous and current.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(SpiderBroodEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0, 0, 0, 0);
		long tick = entity.tickCount;
		// After the active flag drops, a target is still computed for up to 3 ticks. A tickCount
		// lower than lastActiveTick, or the initial Long.MIN_VALUE, yields upright.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Tilt measures how far the box could fall within half its height. Example: height 1 gives
		// clearance 0.5; a free fall of 0.25 gives tilt 0.5, a full 0.5 gives 1, and ground
		// directly below gives upright.
		double clearance = box.getYsize() * 0.5D;
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		float tilt = (float) Mth.clamp(-down / clearance, 0.0D, 1.0D);
		Direction face = entity.syncedSpiderWallFace();
		// A synced face is preferred; the contact search runs only without one.
		SpiderBroodEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// With no contact, the last target is reused for up to 3 ticks and rescaled to the
			// current tilt. Example: last x=0.8 and tilt 0.4 give weight 0.5, so x becomes 0.4.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Edge is the distance from the entity centre to the box side facing the wall. The contact
		// gap is added only when the contact came from the search; with a synced face it counts as
		// zero.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0D : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		stack.translate(wall.offsetX(), 0.0F, wall.offsetZ());
		// Example: x=1 rolls the model 90 degrees about +Z after the translation; z=1 rotates it
		// -90 degrees about +X.
		stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}
}
