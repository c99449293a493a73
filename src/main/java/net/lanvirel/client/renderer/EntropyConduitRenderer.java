/*
 * Renders this entity through GeckoLib at ten times model scale, multiplied by a per-entity
 * preview scale, and can also rebuild the same pose stack off-screen to answer queries for bone
 * frames and model bounds. The bone-frame query works in steps: it scales and rotates the stack,
 * feeds a fresh animation state to the model, then walks the bone tree and turns each requested
 * bone's matrix into a world-space frame. During drawing, fields that exist only for one call (the
 * GPU capture, the glow mask and the ground-debug matrix and origin) are set around a nested draw
 * and restored in finally blocks. Nested or failing calls therefore see the outer values again
 * afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.EntropyConduitEntity;
import net.lanvirel.entity.layer.EntropyConduitLayer;
import net.lanvirel.entity.model.EntropyConduitModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class EntropyConduitRenderer extends GeoEntityRenderer<EntropyConduitEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bone poses instead of emitting cube vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only for the duration of geckoGlowPass; renderCube then drops cubes not visible
	 * under this mask, and renderCubesOfBone skips the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the entity's root pose, captured in render only when ground debug drawing is on;
	 * renderRecursively uses it to express bone pivots relative to that root.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, added to the root-relative bone point to
	 * give world coordinates.
	 */
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;
	public EntropyConduitRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new EntropyConduitModel());
		this.shadowRadius = 0.5f;
		this.addRenderLayer(new EntropyConduitLayer(this));
	}

	@Override
	public RenderType getRenderType(EntropyConduitEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities fall back to the base render type; visible ones use cutout with back
		// faces kept.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, EntropyConduitEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Both bones are hidden on every pass, so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The factor 10 also appears in geckoRendererBones and geckoRendererDefaultBounds, which
		// keeps queried frames and bounds matching the drawn size.
		float scaleAmount = 10.0F;
		this.scaleHeight = scaleAmount;
		this.scaleWidth = scaleAmount;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass, so a re-render on the same stack does not scale a second
		// time.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(EntropyConduitEntity entityLivingBaseIn) {
		// Zero means a dying entity does not tip over.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(
			net.minecraft.world.entity.Entity rawEntity,
			float partialTick) {
		if (!(rawEntity instanceof EntropyConduitEntity entity))
			return Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
		// For example, a preview scale of 0.5 gives 5; NaN or infinity from the preview scale
		// makes the method return no frames.
		float visualScale = 10.0F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living entity, the vehicle's body yaw is used and the head offset is
		// clamped to ±85°; beyond 50° (2500 = 50²) the body turns a fifth of the offset toward the
		// head. Example: head 100°, vehicle 0° gives clamped 85, body 15 + 17 = 32, net head yaw
		// 68.
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(
					net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by the standing eye
				// height minus 0.1.
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		// The entity's own scale stacks on the visual scale and is passed on to applyRotations.
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb motion is used only when not sitting and alive; babies swing three times as fast,
		// and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Average horizontal speed, e.g. |0.1| and |0.05| give 0.075, must reach the threshold and
		// limbs must be moving.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F) >= getMotionAnimThreshold(entity)
				&& limbAmount != 0.0F;
		software.bernie.geckolib.animation.AnimationState<EntropyConduitEntity> state =
				new software.bernie.geckolib.animation.AnimationState<>(
						entity, limbSwing, limbAmount, partialTick, moving);
		// Fills the same tickets the render path supplies, so animation controllers compute the
		// pose they would draw.
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(
						shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Animations are applied to the baked model's bones here, so the bone rotations read in
		// the walk reflect this partial tick.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// The stack holds only local transforms; every frame is offset by this interpolated
		// position.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The root model frame is stored under MODEL_FRAME only when all its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// The requested names and their selected hierarchy limit the walk to branches that lead to
		// wanted bones; in the walk, a null set means no filtering.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap is checked between roots as well as inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is not guaranteed, so the
		// insertion order of the LinkedHashMap is not kept.
		return java.util.Map.copyOf(result);
	}

	// Collects world-space frames of the requested bones, capped at 1024 entries and depth 128.
	private static void geckoRendererWalk(
			com.mojang.blaze3d.vertex.PoseStack stack,
			GeoBone bone,
			net.minecraft.world.phys.Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result,
			int depth,
			java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// Stops at 1024 entries, below depth 128, or at a bone outside the selected hierarchy.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// The pop in finally restores the parent's pose even if a transform throws, so each
		// sibling starts from the same matrix.
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses when drawing a bone.
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
			// The position is the transformed local origin; each axis is a transformed unit vector
			// minus that position, so it carries the bone's rotation and scale. A bone at scale 10
			// with no rotation gets an x axis of (10,0,0).
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Moves back from the pivot before the children, so they are placed from the bone's
			// origin as in normal rendering.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(
			PoseStack poseStack,
			EntropyConduitEntity animatable,
			BakedGeoModel model,
			RenderType renderType,
			MultiBufferSource bufferSource,
			VertexConsumer buffer,
			boolean isReRender,
			float partialTick,
			int packedLight,
			int packedOverlay,
			int colour) {
		// The previous capture is saved and cleared, then restored in finally, so a nested render
		// neither inherits nor leaks a capture.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Only the first pass with a known render type captures; alpha comes from the top byte
			// of colour, e.g. 0x80FFFFFF gives 128/255 ≈ 0.502.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			// While a capture is set, the bone walk in super feeds renderCubesOfBone, which
			// samples rather than draws.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 255) / 255.0F, ((colour >> 8) & 255) / 255.0F, (colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// While capturing, bone poses are sampled into the mesh instead of drawing cubes.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// Outside a glow pass with Iris entity buffers, CubeGeometrySupport may draw the whole
		// bone; if it returns false, the base cube drawing runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Other entity types get zero extents on all three axes.
		if (!(raw instanceof EntropyConduitEntity entity))
			return new double[3];
		// Same 10 × preview scale × entity scale as drawing, applied equally to all three axes.
		double scale = 10.0 * entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel model = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(model),
				scale * entity.getScale(),
				scale * entity.getScale(),
				scale * entity.getScale());
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored even if draw throws, so nested glow passes unwind
		// correctly.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(EntropyConduitEntity entity, float yaw, float partialTick,
			com.mojang.blaze3d.vertex.PoseStack poseStack,
			net.minecraft.client.renderer.MultiBufferSource bufferSource,
			int packedLight) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The matrix is copied before invert, because invert changes the matrix in place.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
						net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
						net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
						net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ())
				).add(getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(
			PoseStack poseStack,
			EntropyConduitEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Runs only on the first pass, when render captured the root inverse and a marker is
		// wanted for this bone name.
		if (!isReRender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// A fresh stack seeded with the current pose gets the bone's transforms without
			// disturbing the real stack; multiplying by the root inverse leaves the pivot's offset
			// from the entity root.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
			org.joml.Vector3f point = new Matrix4f(this.geckoGroundDrawInverse)
					.mul(diagnostic.last().pose())
					.transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 actual = this.geckoGroundDrawOrigin
					.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(
				animatable,
				bone.getName(),
				actual.x, actual.y, actual.z,
				partialTick
			);
		}
		// Normal recursion always continues, whether or not a marker was drawn.
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(
			PoseStack poseStack,
			software.bernie.geckolib.cache.object.GeoCube cube,
			VertexConsumer buffer,
			int packedLight,
			int packedOverlay,
			int colour) {
		// During a glow pass, cubes not visible under the mask are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport may emit the cube itself; otherwise the base implementation draws
		// it.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
