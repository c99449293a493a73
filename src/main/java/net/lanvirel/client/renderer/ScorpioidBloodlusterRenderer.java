/*
 * Draws the scorpioid entity through GeckoLib and also gives other code per-bone world frames and
 * scaled model bounds. A normal frame runs render, then preRender, actuallyRender,
 * renderRecursively, renderCubesOfBone and renderCube. The four fields are state for one call:
 * each is set inside a method and put back in a finally block, so nested or failed calls leave the
 * outer value in place. geckoRendererBones does not draw. It rebuilds the body transforms and the
 * animation state, poses the model's bones, then walks the bone tree to collect frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.lanvirel.entity.layer.ScorpioidBloodlusterLayer;
import net.lanvirel.entity.model.ScorpioidBloodlusterModel;
import net.lanvirel.procedures.ScorpioidBloodlusterEntityVisualScaleProcedure;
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

public class ScorpioidBloodlusterRenderer extends GeoEntityRenderer<ScorpioidBloodlusterEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender's first pass. While set, renderCubesOfBone passes each
	 * bone to this capture and does not draw its cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only while geckoGlowPass runs. It makes renderCube drop cubes that the mask hides,
	 * and it turns off the CubeGeometrySupport.renderBone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Set by render only when ground debug drawing is on. renderRecursively reads it together with
	 * geckoGroundDrawOrigin to place bone markers in the world.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public ScorpioidBloodlusterRenderer(EntityRendererProvider.Context context) {
		super(context, new ScorpioidBloodlusterModel());
		this.shadowRadius = 2f;
		this.addRenderLayer(new ScorpioidBloodlusterLayer(this));
	}

	@Override
	public RenderType getRenderType(ScorpioidBloodlusterEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass render type. All others draw translucent with the
		// entity's texture.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpioidBloodlusterEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {

		// These bones are hidden on every frame, so they are never drawn with the model.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));

		float scale = (float) ScorpioidBloodlusterEntityVisualScaleProcedure.execute(animatable);
		// The superclass preRender call below reads these fields, so they must be set before it
		// runs.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is skipped on re-render passes, and a value of 1 needs no work.
		if (!isReRender && previewScale != 1F)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ScorpioidBloodlusterEntity animatable) {
		// A value of zero keeps the body from tipping over while the death animation plays.
		return 0.0F;
	}

	/**
	 * Computes world-space frames for this entity's model bones by replaying the
	 * render transforms and the GeoModel animation pipeline off-screen.
	 */
	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof ScorpioidBloodlusterEntity entity))
			return java.util.Map.of();
		var resolvedModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		float scale = (float) ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		// A NaN or infinite scale would spoil every frame, so the method returns an empty map
		// instead.
		if (!Float.isFinite(scale))
			return java.util.Map.of();
		poseStack.scale(scale, scale, scale);
		boolean riding = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, body yaw follows the vehicle and the head may turn at
		// most 85 degrees from it. Past 50 degrees (2500 is 50 squared) the body turns a further
		// 20% toward the head. Example: head 100, vehicle 0, clamped 85, body 15 + 17 = 32, net
		// head yaw 68.
		if (riding && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float headDelta = Mth.wrapDegrees(headYaw - bodyYaw);
			float clamped = Mth.clamp(headDelta, -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeper is shifted along the bed's direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-bed.getStepX() * eyeHeight, 0.0F, -bed.getStepZ() * eyeHeight);
			}
		}
		float finalScale = entity.getScale();
		poseStack.scale(finalScale, finalScale, finalScale);
		// Scale and rotations are applied in the same order as a live render, so the frames match
		// what is drawn.
		applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw, partialTick, finalScale);
		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;
		// Limb swing stays at zero while riding or dead. Babies swing three times as fast, and the
		// amount is capped at 1.
		if (!riding && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbSwingAmount = Math.min(1.0F, limbSwingAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 motion = entity.getDeltaMovement();
		// Average absolute horizontal speed. Example: motion (0.2, 0, -0.1) gives 0.15.
		float movement = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2.0F;
		boolean shouldAnimate = movement >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<ScorpioidBloodlusterEntity> animationState = new AnimationState<>(entity, limbSwing,
				limbSwingAmount, partialTick, shouldAnimate);
		long instanceId = getInstanceId(entity);
		// The same data tickets a render supplies are filled here, so handleAnimations poses the
		// bones the way the drawn model would look at this partial tick.
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(riding, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		// This is the small upward lift the render pass uses: the float 0.01 written out as a
		// double.
		poseStack.translate(0.0D, 0.009999999776482582D, 0.0D);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Bone positions are offsets from the pose stack, so they are added to this interpolated
		// world position.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The whole-model frame goes in first and is dropped if any part is not finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only the bones in this selected hierarchy are walked. A null set in the walk means no
		// filter.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(resolvedModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : resolvedModel.topLevelBones()) {
			// Output is capped at 1024 frames.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// Recursion stops at 1024 entries or at depth 128. A bone outside the selected set is
		// skipped along with its whole subtree.
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Every push is matched by the pop in finally, so the caller's stack stays balanced even
		// if a transform throws.
		poseStack.pushPose();
		try {
			// These are the same four bone transforms, in the same order, that GeckoLib uses when
			// drawing.
			RenderUtil.translateMatrixToBone(poseStack, bone);
			RenderUtil.translateToPivotPoint(poseStack, bone);
			RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			RenderUtil.scaleMatrixForBone(poseStack, bone);
			// Bones that were not requested still get their transforms applied, so their children
			// inherit the right parent pose.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f local = poseStack.last().pose();
				// The origin and the three unit points are transformed, then the origin is
				// subtracted. Each axis vector therefore carries both rotation and scale: a bone
				// scaled by 2 yields axes of length 2.
				org.joml.Vector3f p = local.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f ax = local.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f ay = local.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f az = local.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(ax.x - p.x, ax.y - p.y, ax.z - p.z), new Vec3(ay.x - p.x, ay.y - p.y, ay.z - p.z),
						new Vec3(az.x - p.x, az.y - p.y, az.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children are visited, as in normal rendering.
			RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(poseStack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			poseStack.popPose();
		}
	}


	@Override
	public void actuallyRender(PoseStack poseStack, ScorpioidBloodlusterEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is cleared for the duration of this call and restored afterwards.
		// Re-render passes therefore draw normally and cannot feed the first pass's capture.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource,
						(colour >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, colour);
			// The capture is submitted after super has walked every bone into it. Example: colour
			// 0xFFFF8000 gives r 1.0, g about 0.502, b 0, a 1.0.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 0xFF) / 255.0F, ((colour >> 8) & 0xFF) / 255.0F, (colour & 0xFF) / 255.0F,
						(colour >>> 24) / 255.0F);
		} finally {
			gpuCapture = previousCapture;
		}
	}

	/**
	 * While a GPU capture is active, bones are sampled into it instead of being
	 * drawn; otherwise cube geometry is drawn directly where supported.
	 */
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The direct cube path is tried only with Iris entity buffers and outside a glow pass. If
		// renderBone returns false, the superclass draws the cubes.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}


	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Any other entity type gets a zero-filled array of length three.
		if (!(raw instanceof ScorpioidBloodlusterEntity entity))
			return new double[3];
		// The same combined scale as the bone frames is used and applied equally to all three
		// axes.
		double scale = ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
				scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask applies only while draw runs, and the previous mask is restored even if draw
	 * throws, so passes can nest.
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

	/**
	 * When ground debug drawing is enabled, records the inverse of the entity's
	 * base pose and its interpolated origin so bone pivots can be mapped back to
	 * world positions.
	 */
	@Override
	public void render(ScorpioidBloodlusterEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inversion, because JOML's invert changes the matrix it
				// is called on.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTick));
			} else {
				// Clearing both fields turns off the markers in renderRecursively for this render.
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, ScorpioidBloodlusterEntity entity, GeoBone bone,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass, and only for bones that the debug support
		// marks.
		if (!isReRender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack, seeded with the current pose, leaves the real stack untouched by
			// the marker transforms.
			PoseStack markerPose = new PoseStack();
			markerPose.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(markerPose, bone);
			RenderUtil.translateToPivotPoint(markerPose, bone);
			RenderUtil.rotateMatrixAroundBone(markerPose, bone);
			RenderUtil.scaleMatrixForBone(markerPose, bone);
			// Multiplying the inverse base pose by the bone pose gives the bone pivot relative to
			// the entity's base. Adding the stored origin turns it into a world position.
			Vector3f localPivot = new Matrix4f(geckoGroundDrawInverse).mul(markerPose.last().pose())
					.transformPosition(new Vector3f());
			Vec3 worldPivot = geckoGroundDrawOrigin.add(localPivot.x, localPivot.y, localPivot.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), worldPivot.x, worldPivot.y, worldPivot.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick,
				packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			int colourModifier) {
		// During a glow pass, a cube that the mask does not show is skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// If CubeGeometrySupport draws the cube it returns true, and the superclass draw is
		// skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colourModifier))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colourModifier);
	}
}
