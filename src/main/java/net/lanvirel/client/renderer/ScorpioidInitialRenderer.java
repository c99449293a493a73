/*
 * Renders the scorpioid entity through GeckoLib and also reports its animated bone frames and
 * default bounds to other client code. Drawing runs render, then actuallyRender, then
 * renderRecursively per bone, then renderCubesOfBone and renderCube. Instance fields carry
 * per-call state (GPU capture, glow mask, ground-debug matrix and origin), and each entry point
 * saves and restores that state in a finally block so nested calls see their own values.
 * geckoRendererBones rebuilds the pose in a fresh PoseStack, runs the animation state for the
 * partial tick and walks the bone tree to collect world-space frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.ScorpioidInitialEntity;
import net.lanvirel.entity.model.ScorpioidInitialModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class ScorpioidInitialRenderer extends GeoEntityRenderer<ScorpioidInitialEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while non-null, renderCube drops cubes the mask
	 * does not show and the geometry-support bone path is skipped.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, used by renderRecursively to turn bone positions
	 * back into offsets from the entity; null when ground debug drawing is off.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, added to those offsets to get world
	 * coordinates.
	 */
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public ScorpioidInitialRenderer(EntityRendererProvider.Context context) {
		super(context, new ScorpioidInitialModel());
		this.shadowRadius = 2f;
	}

	@Override
	public RenderType getRenderType(ScorpioidInitialEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise a translucent type is used
		// so texture alpha blends.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpioidInitialEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hide helper bones that are not meant to be drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// Preview scale is applied once per render, skipped on re-render passes and when it is
		// exactly 1.
		float visualScale = animatable.geckoPreviewScale();
		if (!isReRender && visualScale != 1f)
			poseStack.scale(visualScale, visualScale, visualScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partial) {
		if (!(rawEntity instanceof ScorpioidInitialEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// A NaN or infinite preview scale yields an empty map instead of frames built from invalid
		// matrices.
		float visualScale = 1f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and head yaw is clamped to
		// ±85 degrees relative to it. Beyond 50 degrees (2500 is 50 squared) the body turns a
		// further 20% toward the head: head 120, vehicle 0 gives clamped 85, body 35+17=52, net
		// head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partial, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// Sleeping entities are shifted away from the bed direction by standing eye height minus
		// 0.1.
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Uses tickCount plus partial tick as the age, as the normal render path does.
		this.applyRotations(entity, stack, entity.tickCount + partial, bodyYaw, partial, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb animation only runs for living entities that are not riding; babies swing three
		// times faster and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partial);
			limbSwing = entity.walkAnimation.position(partial);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partial, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Counts as moving only when mean horizontal speed reaches the motion threshold and the
		// limb amount is non-zero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity)
				&& limbAmount != 0f;
		software.bernie.geckolib.animation.AnimationState<ScorpioidInitialEntity> state = new software.bernie.geckolib.animation.AnimationState<>(
				entity, limbSwing, limbAmount, partial, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Extra state data must be added before handleAnimations so the controllers see it;
		// animating here updates the baked bones that the walk below reads.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partial);
		// Small upward offset applied before the bone frames are sampled.
		stack.translate(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The stack began as identity, so transformed points are offsets from the entity; adding
		// this interpolated position makes them world positions.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				Mth.lerp(partial, entity.xOld, entity.getX()),
				Mth.lerp(partial, entity.yOld, entity.getY()),
				Mth.lerp(partial, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// The selected set limits the walk to the requested bones' hierarchy, so unrelated
		// subtrees are never transformed.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// At most 1024 frames are collected; the check repeats in the walk because one root
			// can fill the map.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an immutable copy, so callers cannot alter the collected frames.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// Stops past depth 128 or at the size cap; a bone outside a non-null selected set prunes
		// its whole subtree.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Popping in finally keeps the shared stack balanced even if a transform throws.
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses when drawing a bone, so frames match the drawn
			// pose.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				// Axes are transformed unit points minus the transformed origin, so they keep
				// rotation and scale but not translation: a bone scaled by 2 with no rotation gets
				// x axis (2,0,0).
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before recursing makes children start from the bone's frame rather
			// than its pivot.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, ScorpioidInitialEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// Clearing the capture first means a nested call that selects no mesh falls back to normal
		// cube drawing.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
		if (!reRender && AnimatedWorldMesh.available() && type != null) {
			net.minecraft.resources.ResourceLocation texture = this.getTextureLocation(entity);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
					(color >>> 24) / 255f);
			if (mesh != null)
				this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
		}
		// While a capture is set, the parent traversal calls renderCubesOfBone, which samples
		// bones instead of emitting vertices.
		super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
		// Submitted once after traversal with the colour split into channels: 0x80FF8000 gives red
		// 1.0, green about 0.502, blue 0, alpha about 0.502.
		if (this.gpuCapture != null)
			this.gpuCapture.submit(type,
					(net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers,
					light, overlay, ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
					(color & 0xFF) / 255f, (color >>> 24) / 255f);
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		AnimatedWorldMesh.Capture capture = this.gpuCapture;
		if (capture != null) {
			capture.sample(bone, stack);
		} else {
			// Without a capture, draw through the geometry support path or fall back to GeckoLib.
			if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
					&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
				return;
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
		}
	}
	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (!(raw instanceof ScorpioidInitialEntity entity))
			return new double[3];
		double scale = 1.0 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		double[] base = ModelBoundsSupport.model(model);
		// Model bounds are scaled equally on all three axes by preview scale times the entity's
		// scale.
		return ModelBoundsSupport.scaled(base, scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs the draw with the given mask active and restores the previous mask afterward, so passes
	 * can nest.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(ScorpioidInitialEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		org.joml.Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The matrix is copied first because JOML's invert changes the matrix it is called
				// on.
				this.geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(this.getRenderOffset(entity, partial));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partial, stack, buffers, light);
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, ScorpioidInitialEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light,
			int overlay, int colour) {
		// Markers are drawn only on the first pass, while ground debugging is active and for bones
		// the support class names.
		if (!rerender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack repeats the bone's transforms so the real stack is left untouched;
			// multiplying by the stored inverse leaves only the part added since render entry.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			org.joml.Vector3f point = new org.joml.Matrix4f(this.geckoGroundDrawInverse)
					.mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// With a glow mask active, cubes the mask hides are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// The geometry-support path is tried first; false falls back to GeckoLib's cube drawing.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
