/*
 * Draws the LongLegs entity through GeckoLib at 1.7 times its preview scale, tilting the model
 * onto nearby walls with a smoothed per-entity wall pose, and gives other code world-space bone
 * frames and default bounds through two interfaces. The wall pose is recomputed at most once per
 * entity tick, eased toward a target and interpolated by partial tick. Both render and
 * geckoRendererBones apply it as the outermost transform, so bone frames line up with the drawn
 * model. Inside actuallyRender an optional GPU mesh capture replaces per-cube drawing:
 * renderCubesOfBone samples each bone into it and the capture is submitted once after the bone
 * walk. The capture, glow mask and ground-debug fields hold values only for one call and are
 * restored in finally blocks, so nested calls leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.LongLegsEntity;
import net.lanvirel.entity.model.LongLegsModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class LongLegsRenderer extends GeoEntityRenderer<LongLegsEntity> implements
        GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	private org.joml.Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public LongLegsRenderer(EntityRendererProvider.Context context) {
		super(context, new LongLegsModel());
		this.shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(LongLegsEntity animatable, net.minecraft.resources.ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When invisible, GeckoLib picks the type; otherwise the texture is drawn alpha-cut with
		// back-face culling off.
		return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
				: RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, LongLegsEntity animatable,
						  software.bernie.geckolib.cache.object.BakedGeoModel model,
						  MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer,
						  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// ifPresent leaves models without these bones working.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same fixed 1.7 is repeated in geckoRendererBones and geckoRendererDefaultBounds so
		// their results match the drawn size.
		float scale = 1.7f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only when isReRender is false, and skipped when it is exactly 1.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof LongLegsEntity entity)) {
			return java.util.Map.of();
		}
		// The bones of this baked model carry the transforms that handleAnimations sets below,
		// which the walk then reads.
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
		// The wall pose goes on first, as in render, so it wraps every later transform.
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		float visualScale = 1.7f * entity.geckoPreviewScale();
		// A NaN or infinite preview scale yields an empty map instead of frames full of NaN.
		if (!Float.isFinite(visualScale)) {
			return java.util.Map.of();
		}
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle: body yaw follows the vehicle, head offset is clamped to ±85°,
		// and past 50° (2500 = 50²) the body turns a further fifth of the offset. Example: head
		// 100, vehicle 0 gives clamped 85, body 15, then body 32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw),
					-85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// Shifts the model back along the bed's facing by standing eye height minus 0.1.
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This calls the override below, so the wall-aligned yaw is used here as well.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limbs animate only when not riding and alive; babies swing three times as fast and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3.0F;
			}
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Moving means mean absolute horizontal speed reaches GeckoLib's threshold and the limb
		// amount is nonzero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity)
				&& limbAmount != 0.0F;
		// The animation state is built and run here so the bone transforms read by the walk belong
		// to this partial tick.
		software.bernie.geckolib.animation.AnimationState<LongLegsEntity> state = new software.bernie.geckolib.animation.AnimationState<>(entity,
				limbSwing, limbAmount, partialTick, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// This small lift is part of both the model frame and every bone frame.
		stack.translate(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Frames are computed relative to this interpolated position and then offset by it.
		Vec3 origin = new Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// A null requested set records every visited bone; a null selected set visits every bone.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(),
				requested, software.bernie.geckolib.cache.object.GeoBone::getName,
				software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// At most 1024 entries are collected in total.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Depth-first walk applying GeckoLib's bone transforms in order. Each frame is the transformed
	 * zero point plus origin, with axes as differences of the transformed unit points, so axis
	 * lengths carry bone scale. pushPose and popPose in try/finally keep the stack balanced even
	 * if a step throws; depth past 128 stops the descent.
	 */
	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack stack,
			software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// A bone outside selected is skipped with its whole subtree.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		stack.pushPose();
		try {
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// The pivot is undone before the children, whose positions start from this bone's
			// origin rather than its pivot.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					break;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * On a wall, yaw is turned toward atan2(-x, z) in degrees by the tilt amount. Example: wall x
	 * 0.5, z 0 gives tilt 0.5 and wallYaw -90, so the result lies halfway from the entity yaw to
	 * -90 along the shorter arc.
	 */
	private float ultimateVisualYaw(LongLegsEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1.0F, Math.abs(wall.x) + Math.abs(wall.z));
			if (tilt > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x, wall.z));
				yaw = net.minecraft.util.Mth.rotLerp(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(LongLegsEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick, float nativeScale) {
		// Only the body yaw handed to GeckoLib is replaced.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, LongLegsEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, int color) {
		// The outer capture is saved and cleared so a nested call samples nothing into it; finally
		// puts it back.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture runs only on the first pass, with the mesh path available and a known render
			// type; alpha is the top byte of the ARGB colour over 255.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				net.minecraft.resources.ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type,
						texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null) {
					// The second argument is true only when the type equals the translucent entity
					// type for this texture.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// By now super has visited every bone, each sampled into the capture. Example colour
			// 0xFF808080 gives alpha 1.0 and red, green and blue about 0.502. The cast requires
			// buffers to be a BufferSource or it throws.
			if (gpuCapture != null) {
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
						(color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
			int light, int overlay, int color) {
		// Without a capture, the whole-bone geometry path is tried only with Iris entity buffers
		// and no glow mask, so the per-cube mask check in renderCube still runs during glow
		// passes.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
		} else if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
			// the whole bone was already drawn by the custom geometry path
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled array of length 3.
		if (!(raw instanceof LongLegsEntity entity)) {
			return new double[3];
		}
		double scale = 1.7D * entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// All three axes use the same product of 1.7, preview scale and the entity's own scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * entity.getScale(), scale * entity.getScale(),
				scale * entity.getScale());
	}

	/**
	 * The mask holds only while draw runs and is restored even if draw throws, so nested passes
	 * get the outer mask back.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void render(LongLegsEntity entity, float yaw, float partial, com.mojang.blaze3d.vertex.PoseStack stack,
					   MultiBufferSource buffers, int light) {
		org.joml.Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the pose before the wall pose and GeckoLib transforms lets
				// renderRecursively turn a bone's full matrix into an offset from the render
				// origin, here the interpolated position plus render offset.
				geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()),
						net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()),
						net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			// The wall pose is pushed around super.render and popped, leaving the caller's stack
			// as it was.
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
	public void renderRecursively(com.mojang.blaze3d.vertex.PoseStack stack, LongLegsEntity entity,
								  software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.client.renderer.RenderType type,
								  MultiBufferSource buffers, com.mojang.blaze3d.vertex.VertexConsumer vertices,
								  boolean rerender, float partial, int light, int overlay, int colour) {
		// Marker positions are found on a fresh copy of the current matrix with the bone
		// transforms applied, leaving the real stack untouched, then mapped through the stored
		// inverse and added to the stored origin.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			com.mojang.blaze3d.vertex.PoseStack diagnostic = new com.mojang.blaze3d.vertex.PoseStack();
			diagnostic.mulPose(stack.last().pose());
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
			org.joml.Vector3f point = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new org.joml.Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(com.mojang.blaze3d.vertex.PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube,
						   com.mojang.blaze3d.vertex.VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// A true result means the cube was already drawn, so the default drawing is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

	/**
	 * x and z are the wall face's step components scaled by tilt (at most 1 in size); the offsets
	 * are the horizontal shift in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	private static final class SpiderWallBlend {
		/**
		 * Starting at MIN_VALUE makes the first sample always compute a target.
		 */
		int tick = Integer.MIN_VALUE;
		net.minecraft.core.Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries go once the entity is no longer referenced; entries are also removed
	 * once fully upright.
	 */
	private final java.util.WeakHashMap<LongLegsEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

	/**
	 * A blend is created only while the pose is active. Each new tick moves current 20% toward the
	 * target, snapping once within 0.002 on both angles and offsets. Example: target x 1 from 0
	 * gives 0.2, then 0.36, so partial 0.5 returns 0.28. Null is returned and the entry dropped
	 * when target and current are both upright.
	 */
	private SpiderWallPose sampleSpiderWallPose(LongLegsEntity entity, float partial) {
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
			if (target.x == 0.0F && target.z == 0.0F && blend.current.x == 0.0F && blend.current.z == 0.0F) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			if (Math.abs(blend.current.x - target.x) + Math.abs(blend.current.z - target.z) < 0.002F
					&& Math.abs(blend.current.offsetX - target.offsetX)
							+ Math.abs(blend.current.offsetZ - target.offsetZ) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x, to.x), Mth.lerp(weight, from.z, to.z),
				Mth.lerp(weight, from.offsetX, to.offsetX), Mth.lerp(weight, from.offsetZ, to.offsetZ));
	}

	private SpiderWallPose spiderWallTarget(LongLegsEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long tick = entity.tickCount;
		// After the pose turns inactive, the target stays live for up to 3 ticks; it returns
		// upright at once if dead, riding, or if the tick count went backwards.
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L) {
			return upright;
		}
		net.minecraft.world.phys.AABB box = entity.getBoundingBox();
		net.minecraft.world.level.Level level = entity.level();
		double clearance = box.getYsize() * 0.5D;
		// down is how far the box can drop, at most half its height; ground right underneath gives
		// about 0 and an upright pose.
		double down = net.minecraft.world.phys.shapes.Shapes.collide(net.minecraft.core.Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;

		// Tilt grows with the free drop. Example: box height 1 gives clearance 0.5; a floor 0.2
		// below gives down -0.2 and tilt 0.4.
		float tilt = (float) net.minecraft.util.Mth.clamp(-down / clearance, 0.0D, 1.0D);
		net.minecraft.core.Direction face = entity.syncedSpiderWallFace();
		// The synced face wins; otherwise a contact search is seeded with the last known face.
		LongLegsEntity.SpiderWallContact contact = face == null
				? entity.findSpiderWallContact(blend.wallFace)
				: null;
		if (face == null && contact == null) {
			// Without contact, the last target is reused for up to 3 ticks, rescaled to this tilt.
			// Example: last x 0.8 and tilt 0.4 give weight 0.5, so x 0.4.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x) + Math.abs(blend.lastWallTarget.z), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face != null ? face : contact.direction();
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity centre to the box side facing the wall, plus the contact gap
		// when one was found.
		double edge = x > 0 ? box.maxX - entity.getX()
				: x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ()
				: entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0D : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(
				x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The shift comes first, then roll about Z by 90 times x and pitch about X by -90 times z;
		// a full tilt of 1 gives a 90° turn.
		stack.translate(wall.offsetX, 0.0D, wall.offsetZ);
		stack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(90.0F * wall.x));
		stack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90.0F * wall.z));
	}
}
