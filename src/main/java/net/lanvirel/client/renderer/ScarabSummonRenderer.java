/*
 * Renders the scarab summon as a GeckoLib entity at 0.4 scale. Outside normal drawing, it replays
 * the same pose and animation steps on a scratch stack to report world-space frames for model
 * bones, and it also reports default bounds. During drawing, cube output can go to a GPU mesh
 * capture, through a glow-mask filter, or to cube-geometry helpers. Per-call state lives in fields
 * that actuallyRender, geckoGlowPass and render each save and restore in finally blocks, so nested
 * calls get back the outer values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScarabSummonEntity;
import net.lanvirel.entity.model.ScarabSummonModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class ScarabSummonRenderer extends GeoEntityRenderer<ScarabSummonEntity> implements GeckoRendererBoneSource,
	GeckoRendererBoundsSource {

	/**
	 * Capture for the current actuallyRender call; while it is non-null, renderCubesOfBone samples
	 * bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only while geckoGlowPass runs its draw; when non-null, renderCube drops cubes that
	 * GlowMaskSupport reports as not visible, and the Iris bone path is skipped.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, so multiplying a bone matrix by it gives the
	 * bone position relative to the entity's render origin; null when debug ground drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, added to that relative point to get world
	 * coordinates.
	 */
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public ScarabSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScarabSummonModel());

		this.shadowRadius = 0;
	}

	@Override
	public RenderType getRenderType(ScarabSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; visible ones use entityTranslucent of
		// getTextureLocation, which actuallyRender compares against to mark a capture as
		// translucent.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		else
			return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScarabSummonEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
						  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));

		// The 0.4 factor is repeated in geckoRendererBones and geckoRendererDefaultBounds, so bone
		// frames and bounds only match the drawn model while all three agree.
		float scale = 0.4f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scale goes onto the stack before the parent's preRender, only on the first pass
		// and only when it differs from 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ScarabSummonEntity entity))
			return Map.of();

		var sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		var stack = new PoseStack();
		float visualScale = 0.4f * entity.geckoPreviewScale();
		// A NaN or infinite preview scale yields an empty map rather than frames full of
		// non-finite values.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to ±85°, with a 20% extra turn past 50°: head 100, vehicle 0 gives clamped 85,
		// body 15+17=32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			var bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by standing eye height
				// minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limb motion stays zero while riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		var velocity = entity.getDeltaMovement();
		// Moving means the mean absolute horizontal velocity meets the threshold and limbs move;
		// velocity (0.03, 0, -0.01) gives 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
		var state = new software.bernie.geckolib.animation.AnimationState<ScarabSummonEntity>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Animation handling sets the baked bones' transforms that the walk below reads, so it
		// must run before the walk.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01F, 0);
		var result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
		var origin = new net.minecraft.world.phys.Vec3(
			Mth.lerp(partialTick, entity.xOld, entity.getX()),
			Mth.lerp(partialTick, entity.yOld, entity.getY()),
			Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The model frame is the stack before any bone transform and is left out if it is not
		// finite.
		var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, b -> b.getName(), b -> b.getChildBones());
		for (var root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 frames across all root bones.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The result is an immutable copy; Map.copyOf does not keep the LinkedHashMap insertion
		// order.
		return Map.copyOf(result);
	}

	/**
	 * Applies GeckoLib's per-bone transform order, then records a frame: the position is the
	 * transformed origin and each axis is a transformed unit vector minus that position, so the
	 * axes carry bone scale and are not normalised. Recursion stops beyond depth 128 or at 1024
	 * entries.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128)
			return;
		// A non-null selection prunes unselected bones together with their whole subtrees.
		if (selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone; otherwise only the named bones are
			// recorded, while the others still pass their transforms down.
			if (requested == null || requested.contains(bone.getName())) {
				var m = stack.last().pose();
				var p = m.transformPosition(new org.joml.Vector3f());
				var x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				var y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				var z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
					new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
					new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
					new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot translation is undone before children so they start from this bone's
			// transformed space, not its pivot.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		}
		finally {
			// Popping in finally keeps the caller's stack balanced even when the child loop
			// returns early at the cap.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, ScarabSummonEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
							   VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved so that a nested actuallyRender, such as a re-render, cannot
		// leave this call's capture behind.
		var previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A capture starts only on the first pass with a known render type; its alpha is the
			// colour's top byte over 255.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				var texture = this.getTextureLocation(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// The parent's bone walk has filled the capture through renderCubesOfBone, so submit
			// comes after it; colour 0x80FF0000 unpacks to r 1, g 0, b 0, a about 0.502.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 255) / 255F,
					(color >> 8 & 255) / 255F, (color & 255) / 255F, (color >>> 24) / 255F);
		}
		finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}

		// The Iris bone path runs only outside glow passes and only when CubeGeometrySupport
		// reports that it handled the bone.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
			return;
		}

		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof ScarabSummonEntity entity))
			return new double[3];
		double scale = 0.4 * entity.geckoPreviewScale();
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Bounds use the same uniform factor as rendering: 0.4 times preview scale times entity
		// scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(),
			scale * entity.getScale());
	}

	/**
	 * Sets the glow mask only for the duration of draw and restores the prior mask even if draw
	 * throws, so nested passes see the innermost mask.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		}
		finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(ScarabSummonEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		var beforeInverse = this.geckoGroundDrawInverse;
		var beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The matrix is copied before invert because invert changes its receiver, and the
				// stack's live pose must stay intact.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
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
		}
		finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, ScarabSummonEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers,
								  VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are computed only on the first pass, while debug drawing is on, for bones
		// AnimationGroundSupport selects.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack keeps the marker transforms off the real stack that the parent's
			// recursion uses next.
			var diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry pose times bone pose leaves the bone position relative to the render
			// origin.
			var point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			var actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}

		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;

		// A true return means CubeGeometrySupport drew the cube, so the parent's cube rendering is
		// skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;

		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
