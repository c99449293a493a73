/*
 * Draws the long-legs fly through GeckoLib with a translucent render type, a scale supplied by a
 * procedure, and two helper bones hidden. It also answers outside queries for per-bone world
 * frames and default bounds by running the animation into a fresh PoseStack and walking the bone
 * tree. The fields gpuCapture, geckoGlowMask and the ground-debug inverse and origin hold state
 * for one call only. Each is saved and restored in a finally block, so nested or re-entrant calls
 * never see another call's value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.LongLegsFlyEntity;
import net.lanvirel.entity.model.LongLegsFlyModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class LongLegsFlyRenderer extends GeoEntityRenderer<LongLegsFlyEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public LongLegsFlyRenderer(EntityRendererProvider.Context context) {
		super(context, new LongLegsFlyModel());
		this.shadowRadius = 0.2f;
	}

	@Override
	public RenderType getRenderType(LongLegsFlyEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the base render type; visible ones use the translucent type so
		// the alpha in the colour takes effect.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, LongLegsFlyEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// These bones are hidden again on every frame so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// super.preRender reads scaleWidth and scaleHeight, so they must be set before that call.
		float flyScale = (float) BloodWormEntityVisualScaleProcedure.execute(animatable);
		this.scaleWidth = flyScale;
		this.scaleHeight = flyScale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass so a re-render of the same pose does
		// not scale twice.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(LongLegsFlyEntity animatable) {
		// A zero maximum means the entity does not tip over while dying.
		return 0.0F;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof LongLegsFlyEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		// The visual scale times the preview scale; a NaN or infinite product returns no frames
		// rather than frames full of NaN.
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		poseStack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;

		// While riding a living vehicle, the head is clamped to ±85° of the vehicle's body, and
		// past 50° (square above 2500) the body turns 20% toward it. Example: head 100°, vehicle
		// body 20° gives a clamp of 80°, then body 20 + 16 = 36°, so netHeadYaw is 64°.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
			bodyYaw = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			float clampedYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clampedYaw;

			if (Mth.square(clampedYaw) > 2500.0F)
				bodyYaw += clampedYaw * 0.2F;

			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping entity with a bed direction is shifted against that direction by its standing
		// eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();

			if (bedDirection != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1F;

				poseStack.translate(-bedDirection.getStepX() * eyeHeight, 0.0F, -bedDirection.getStepZ() * eyeHeight);
			}
		}

		float nativeScale = entity.getScale();

		// The native scale multiplies onto the visual scale already on the stack.
		poseStack.scale(nativeScale, nativeScale, nativeScale);

		this.applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;

		// Limb motion stays zero while riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);

			if (entity.isBaby())
				limbSwing *= 3.0F;

			if (limbSwingAmount > 1.0F)
				limbSwingAmount = 1.0F;
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		float motionThreshold = getMotionAnimThreshold(entity);
		// The mean of horizontal |x| and |z|; velocity (0.1, 0, -0.05) gives 0.075. Moving also
		// needs a non-zero limb amount.
		float deltaMovement = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f;
		boolean isMoving = deltaMovement >= motionThreshold && limbSwingAmount != 0;

		AnimationState<LongLegsFlyEntity> animationState = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		long instanceId = getInstanceId(entity);

		// The tick, entity and model data are set before handleAnimations so controllers can read
		// them; head yaw and pitch are negated for GeckoLib.
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		// Raises all later frames by 0.01 in the scaled model space.
		poseStack.translate(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> frames = new java.util.LinkedHashMap<>();
		// The interpolated entity position; each frame origin is offset from it.
		Vec3 modelOrigin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ())
		);
		// The model frame is stored under its own key only when finite.
		GeckoRendererBoneFrame root = GeckoRendererSources.modelFrame(poseStack, modelOrigin);
		if (root.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, root);

		// The requested names and their ancestor hierarchy limit which bones the walk visits.
		java.util.Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> requestedBoneHierarchy = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(),
				requestedBones,
				software.bernie.geckolib.cache.object.GeoBone::getName,
				software.bernie.geckolib.cache.object.GeoBone::getChildBones
		);
		for (var topLevelBone : sourceModel.topLevelBones()) {
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, topLevelBone, modelOrigin, frames, 0, requestedBones, requestedBoneHierarchy);
		}
		// The result is returned as an unmodifiable copy.
		return java.util.Map.copyOf(frames);
	}

	/**
	 * Depth-first walk capped at depth 128 and at 1024 frames. A null hierarchy visits every bone.
	 * Bone transforms are applied in GeckoLib's render order. The pivot is undone before the
	 * children so they inherit the bone's matrix without the pivot offset. The push and pop in
	 * finally keep the shared stack balanced even if a step throws.
	 */
	private static void geckoRendererWalk(PoseStack poseStack,
			software.bernie.geckolib.cache.object.GeoBone bone,
			Vec3 modelOrigin,
			Map<String, GeckoRendererBoneFrame> frames,
			int depth,
			java.util.Set<String> requestedBones,
			java.util.Set<?> requestedBoneHierarchy) {
		if (frames.size() >= 1024 || depth > 128)
			return;
		if (requestedBoneHierarchy != null && !requestedBoneHierarchy.contains(bone))
			return;
		poseStack.pushPose();
		try {
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(poseStack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				org.joml.Matrix4f pose = poseStack.last().pose();
				// The origin is the image of (0,0,0), and each axis is the image of a unit vector
				// minus that origin, so axes carry rotation and scale but not translation. A pose
				// that scales by 2 and moves by (1,0,0) gives origin (1,0,0) and x axis (2,0,0).
				org.joml.Vector3f origin = pose.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f xAxis = pose.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f yAxis = pose.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f zAxis = pose.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						modelOrigin.add(origin.x, origin.y, origin.z),
						new Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z),
						new Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z),
						new Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z));
				// Non-finite frames are dropped, but the bone's children are still walked.
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (var child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(poseStack, child, modelOrigin, frames, depth + 1, requestedBones, requestedBoneHierarchy);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * records bone poses instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only while geckoGlowPass runs its pass.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	@Override
	public void actuallyRender(PoseStack poseStack, LongLegsFlyEntity animatable, BakedGeoModel model, net.minecraft.client.renderer.RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is saved and cleared so a nested call starts clean, then restored in
		// finally.
		var previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
		// Alpha comes from the top byte: 0x80FFFFFF gives 128/255 ≈ 0.502.
		if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
			net.minecraft.resources.ResourceLocation texture = this.getTextureLocation(animatable);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
					model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0f);
			if (mesh != null)
				this.gpuCapture = new AnimatedWorldMesh.Capture(
						mesh, renderType == net.minecraft.client.renderer.RenderType.entityTranslucent(texture));
		}
		// The super walk reaches renderCubesOfBone, which samples into the capture when one is
		// set.
		super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
		// Submits after the whole bone walk, using RGBA unpacked from the ARGB colour;
		// bufferSource is cast to BufferSource here.
		if (this.gpuCapture != null)
			this.gpuCapture.submit(renderType, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource,
					packedLight, packedOverlay, ((colour >> 16) & 0xFF) / 255.0f, ((colour >> 8) & 0xFF) / 255.0f,
					(colour & 0xFF) / 255.0f, (colour >>> 24) / 255.0f);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer buffer,
			int packedLight, int packedOverlay, int colour) {
		// With a capture active, the bone's pose is sampled and no cubes are drawn.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// Under Iris entity buffers and outside a glow pass, CubeGeometrySupport may draw the
		// whole bone; a false return falls through to GeckoLib.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity rawEntity) {
		if (!(rawEntity instanceof LongLegsFlyEntity entity))
			return new double[3];
		double visualScale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Uses the same visual, preview and native scale product as the bone frames, on all three
		// axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * entity.getScale(), visualScale * entity.getScale(), visualScale * entity.getScale());
	}

	/**
	 * While pass runs, renderCube skips cubes the mask marks as not visible, and the Iris
	 * whole-bone path is bypassed. The previous mask is restored even if pass throws.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation maskTexture, Runnable pass) {
		net.minecraft.resources.ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = maskTexture;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	/**
	 * Inverse of the pose at render entry; it maps bone matrices back to the entity's render-local
	 * space for debug markers.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	@Override
	public void render(LongLegsFlyEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		var previousInverse = this.geckoGroundDrawInverse;
		var previousOrigin = this.geckoGroundDrawOrigin;
		try {
			// With debug drawing on, the entry inverse and the interpolated position plus render
			// offset are recorded; otherwise both are cleared so stale values aren't used.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new org.joml.Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = previousInverse;
			this.geckoGroundDrawOrigin = previousOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, LongLegsFlyEntity animatable, software.bernie.geckolib.cache.object.GeoBone bone,
			net.minecraft.client.renderer.RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The marker is computed on a copy of the pose, so the real stack is untouched.
		// Multiplying by the entry inverse leaves the bone's offset from the entity, and adding
		// the world origin gives a world position.
		if (!isReRender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack markerPose = new PoseStack();
			markerPose.mulPose(poseStack.last().pose());
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(markerPose, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(markerPose, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(markerPose, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(markerPose, bone);
			org.joml.Vector3f local = this.geckoGroundDrawInverse.mul(markerPose.last().pose(), new org.joml.Matrix4f())
					.transformPosition(new org.joml.Vector3f());
			Vec3 world = this.geckoGroundDrawOrigin.add(local.x, local.y, local.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), world.x, world.y, world.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// In a glow pass, cubes not visible in the mask are skipped; otherwise CubeGeometrySupport
		// may draw the cube before GeckoLib's default.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
