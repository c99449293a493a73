/*
 * Draws the mantis mutilator through GeckoLib at a fixed 3.1 model scale and also rebuilds the
 * same pose off-screen, so other code can read where bones sit in the world. ultimateSampleSeat
 * and geckoRendererBones each repeat the render setup on a fresh PoseStack: preview scale, body
 * yaw, sleep offset, entity scale, rotations and animation state. They then read bone matrices
 * rather than drawing. During drawing, actuallyRender may set up a mesh capture that
 * renderCubesOfBone feeds instead of writing vertices. The capture, glow mask and ground-debug
 * fields are per-render state, each saved and restored in try/finally so nested renders get their
 * own values back.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.client.RiderBoneRenderer;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.lanvirel.entity.model.MantisMutilatorModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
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

public class MantisMutilatorRenderer extends GeoEntityRenderer<MantisMutilatorEntity> implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Set only inside actuallyRender when a mesh was selected; while it is non-null,
	 * renderCubesOfBone samples bones into it and writes no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; renderCube drops cubes that GlowMaskSupport
	 * reports as not visible for this mask.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at the start of render, kept only while ground debug drawing is
	 * enabled; renderRecursively uses it to turn a bone matrix back into an offset from the render
	 * origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with the inverse above to give world
	 * coordinates.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public MantisMutilatorRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new MantisMutilatorModel());
		
		this.shadowRadius = 2f;
	}

	@Override
	public RenderType getRenderType(MantisMutilatorEntity entity, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise the entity's own texture is
		// used and the texture argument is ignored.
		if (entity.isInvisible())
			return super.getRenderType(entity, texture, bufferSource, partialTick);

		return RenderType.entityTranslucent(getTextureLocation(entity));
	}

	@Override
	public void preRender(PoseStack poseStack, MantisMutilatorEntity animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// These bones are hidden so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));

		// The same 3.1 constant is repeated in both samplers and in the bounds method, and all
		// four must agree.
		float modelScale = 3.1F;
		this.scaleWidth = modelScale;
		this.scaleHeight = modelScale;

		float previewScale = animatable.geckoPreviewScale();
		// Skipped on re-render passes and when the preview scale is exactly 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(MantisMutilatorEntity animatable) {
		// Zero removes the death tilt.
		return 0.0F;
	}

	@Override
	public Vec3 ultimateSampleSeat(Entity rawEntity, float partialTick, String boneName) {
		if (!(rawEntity instanceof MantisMutilatorEntity entity))
			return null;
		// The result is discarded; the call loads this entity's model so that the getBone lookup
		// below searches it.
		getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		GeoBone bone = getGeoModel().getBone(boneName).orElse(null);
		if (bone == null)
			return null;

		PoseStack poseStack = new PoseStack();
		// Preview scale is folded into one factor here, whereas preRender applies it separately.
		// NaN or infinite values end the sample.
		float scale = 3.1F * entity.geckoPreviewScale();
		if (!Float.isFinite(scale))
			return null;
		poseStack.scale(scale, scale, scale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float extraRot = headRot - bodyRot;
		// A rider's body yaw follows the vehicle. The head offset is clamped to ±85°, and beyond
		// 50° (2500 = 50²) the body turns a further 20% of it. For example, head 100 and vehicle 0
		// give len 85 and bodyRot 15; 7225 > 2500 adds 17, so bodyRot is 32 and extraRot is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyRot = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float len = Mth.clamp(Mth.wrapDegrees(headRot - bodyRot), -85.0F, 85.0F);
			bodyRot = headRot - len;
			if (len * len > 2500.0F)
				bodyRot += len * 0.2F;
			extraRot = headRot - bodyRot;
		}

		float p = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		// A sleeping entity is shifted back along the bed direction by its standing eye height
		// minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float eye = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-direction.getStepX() * eye, 0.0F, -direction.getStepZ() * eye);
			}
		}

		float scaleValue = entity.getScale();
		poseStack.scale(scaleValue, scaleValue, scaleValue);
		// This goes through the override below, so the entity's visual yaw replaces bodyRot.
		applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyRot, partialTick, scaleValue);

		float limbSwingAmount = 0.0F;
		float limbSwing = 0.0F;
		// Riders and dead entities keep zero limb swing. Babies swing three times faster, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			if (limbSwingAmount > 1.0F)
				limbSwingAmount = 1.0F;
		}

		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches the threshold and the swing is non-zero.
		// For example, vx 0.03 and vz 0.01 give 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0F;
		AnimationState<MantisMutilatorEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -extraRot, -p));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Running the animations poses the model's bones, which the bone matrices read below rely
		// on.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);

		// The same small lift is applied in geckoRendererBones, so both samplers agree.
		poseStack.translate(0.0F, 0.01F, 0.0F);
		ultimateToSeat(poseStack, bone, true);
		// Transforming the origin gives the pivot relative to the entity, which is then added to
		// the interpolated position.
		Vector3f local = poseStack.last().pose().transformPosition(new Vector3f());
		double x = local.x;
		double y = local.y;
		double z = local.z;
		return new Vec3(
			Mth.lerp(partialTick, entity.xOld, entity.getX()) + x,
			Mth.lerp(partialTick, entity.yOld, entity.getY()) + y,
			Mth.lerp(partialTick, entity.zOld, entity.getZ()) + z
		);
	}

	// Parent bones get their full transform; the target bone only its position and pivot.
	private static void ultimateToSeat(PoseStack poseStack, GeoBone bone, boolean target) {
		// Recursion reaches the root first, so transforms apply from the top down. Because the
		// target skips its own rotation and scale, the point returned is its pivot.
		if (bone.getParent() != null)
			ultimateToSeat(poseStack, bone.getParent(), false);
		RenderUtil.translateMatrixToBone(poseStack, bone);
		RenderUtil.translateToPivotPoint(poseStack, bone);
		if (!target) {
			RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			RenderUtil.scaleMatrixForBone(poseStack, bone);
			RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
		}
	}

	/**
	 * Returns an immutable map of world-space frames keyed by bone name, plus a MODEL_FRAME entry.
	 * The map is empty for other entity types or a non-finite scale. Everything up to the lift
	 * below mirrors ultimateSampleSeat and must be changed in both.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof MantisMutilatorEntity entity))
			return Map.of();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		float scale = 3.1F * entity.geckoPreviewScale();
		if (!Float.isFinite(scale))
			return Map.of();
		poseStack.scale(scale, scale, scale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float extraRot = headRot - bodyRot;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyRot = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float len = Mth.clamp(Mth.wrapDegrees(headRot - bodyRot), -85.0F, 85.0F);
			bodyRot = headRot - len;
			if (len * len > 2500.0F)
				bodyRot += len * 0.2F;
			extraRot = headRot - bodyRot;
		}

		float p = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float eye = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-direction.getStepX() * eye, 0.0F, -direction.getStepZ() * eye);
			}
		}

		float scaleValue = entity.getScale();
		poseStack.scale(scaleValue, scaleValue, scaleValue);
		applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyRot, partialTick, scaleValue);

		float limbSwingAmount = 0.0F;
		float limbSwing = 0.0F;
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			if (limbSwingAmount > 1.0F)
				limbSwingAmount = 1.0F;
		}

		Vec3 velocity = entity.getDeltaMovement();
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0F;
		AnimationState<MantisMutilatorEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -extraRot, -p));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);

		poseStack.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 entityOrigin = new Vec3(
			Mth.lerp(partialTick, entity.xOld, entity.getX()),
			Mth.lerp(partialTick, entity.yOld, entity.getY()),
			Mth.lerp(partialTick, entity.zOld, entity.getZ())
		);
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, entityOrigin);
		// The model frame is left out when any component is not finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// Either set may be null: a null selection walks every bone, and a null request records
		// every bone reached.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
			model.topLevelBones(),
			requested,
			GeoBone::getName,
			GeoBone::getChildBones
		);
		for (GeoBone bone : model.topLevelBones()) {
			// The map holds at most 1024 entries in total, counted across the whole walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, entityOrigin, result, 0, requested, selected);
		}

		return Map.copyOf(result);
	}

	/**
	 * Walks the bone tree depth-first and stops past depth 128. Each level is pushed and popped in
	 * finally, so the shared stack comes back unchanged even when a callee throws.
	 */
	private static void geckoRendererWalk(
		PoseStack poseStack,
		GeoBone bone,
		Vec3 entityOrigin,
		Map<String, GeckoRendererBoneFrame> result,
		int depth,
		Set<String> requested,
		Set<?> selected
	) {
		if (result.size() >= 1024 || depth > 128)
			return;
		// A bone outside the selection is skipped together with all its children.
		if (selected != null && !selected.contains(bone))
			return;
		poseStack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(poseStack, bone);
			RenderUtil.translateToPivotPoint(poseStack, bone);
			RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			RenderUtil.scaleMatrixForBone(poseStack, bone);

			// Only requested names get a frame, but unrequested bones still pass their transform
			// down to their children.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = poseStack.last().pose();
				Vector3f o = m.transformPosition(new Vector3f());
				// Each axis is the image of a unit vector minus the origin, so it carries rotation
				// and scale. For example, a 3.1 model scale with a bone scale of 2 and no rotation
				// gives an x axis of (6.2, 0, 0).
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
					entityOrigin.add(o.x, o.y, o.z),
					new Vec3(x.x - o.x, x.y - o.y, x.z - o.z),
					new Vec3(y.x - o.x, y.y - o.y, y.z - o.z),
					new Vec3(z.x - o.x, z.y - o.y, z.z - o.z)
				);
				// A later bone with the same name overwrites the earlier entry.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}

			// Undoing the pivot before the children follows the order used by ultimateToSeat's
			// parent chain.
			RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, entityOrigin, result, depth + 1, requested, selected);
			}
		} finally {
			poseStack.popPose();
		}
	}

	private float ultimateVisualYaw(MantisMutilatorEntity entity, float partialTick, float originalYaw) {
		float visualYaw = entity.ultimateSampleVisualYaw(partialTick, originalYaw);
		return visualYaw;
	}

	@Override
	protected void applyRotations(MantisMutilatorEntity entity, PoseStack poseStack, float ageInTicks, float rootYaw, float partialTick, float scale) {
		// Only the yaw is replaced; every other argument passes through unchanged.
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rootYaw), partialTick, scale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, MantisMutilatorEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is saved and cleared, so a nested or re-render call cannot sample into
		// it, and it is restored in finally.
		AnimatedWorldMesh.Capture parent = gpuCapture;
		gpuCapture = null;
		try {
			// A capture is tried only on the first pass. The alpha comes from the top byte, so
			// 0x80 gives 128/255 ≈ 0.502.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// Submission happens after the parent render, once every bone has been sampled. It
			// requires bufferSource to be a BufferSource. For example, colour 0xFF336699 yields
			// 0.2, 0.4, 0.6 and 1.0.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, (colour >> 16 & 255) / 255F, (colour >> 8 & 255) / 255F, (colour & 255) / 255F, (colour >>> 24) / 255F);
		} finally {
			gpuCapture = parent;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// This path is tried only with Iris entity buffers and no glow mask; a false result falls
		// through to the parent.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// An entity of another type gets three zero extents.
		if (!(rawEntity instanceof MantisMutilatorEntity entity))
			return new double[3];
		double modelScale = 3.1D * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// One factor that includes the entity's own scale is used for all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), modelScale * entity.getScale(), modelScale * entity.getScale(), modelScale * entity.getScale());
	}

	public void geckoGlowPass(net.minecraft.resources.ResourceLocation mask, Runnable draw) {
		// The previous mask is restored afterwards, so passes can nest.
		net.minecraft.resources.ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void render(MantisMutilatorEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Both fields are saved and restored, so a nested render leaves the outer values intact.
		Matrix4f previousInverse = geckoGroundDrawInverse;
		Vec3 previousOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The matrix at entry is inverted so that a bone's pose times this inverse gives
				// its offset from the render origin.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			geckoGroundDrawInverse = previousInverse;
			geckoGroundDrawOrigin = previousOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, MantisMutilatorEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Runs only on the first pass, and only for bones that AnimationGroundSupport marks.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack worldPose = new PoseStack();
			worldPose.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(worldPose, bone);
			RenderUtil.translateToPivotPoint(worldPose, bone);
			RenderUtil.rotateMatrixAroundBone(worldPose, bone);
			RenderUtil.scaleMatrixForBone(worldPose, bone);
			// The inverse times the bone pose maps the bone pivot into render-origin space, and
			// adding the origin gives world coordinates.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(worldPose.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// Under a glow mask, hidden cubes are skipped before any geometry is written.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// When CubeGeometrySupport does not draw the cube, the parent draws it.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
