/*
 * Draws a GeckoLib entity at nine times model scale, multiplied by a preview scale, and also works
 * out bone positions off-screen for riders, bone frames and bounds. The two sampling methods
 * rebuild the render's pose on a fresh PoseStack: scale, sleeping offset, body rotation and
 * animation state, then the bone chain, and finally they add the interpolated entity position.
 * During a real render, per-call state is kept in fields: the mesh capture, the glow mask and the
 * ground-debug matrix and origin. Each is saved and restored around the superclass call, and the
 * bone and cube hooks read it to decide how each cube is handled.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.lanvirel.client.RiderBoneRenderer;
import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.lanvirel.entity.model.TermiteTunnelerKingModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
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

public class TermiteTunnelerKingRenderer extends GeoEntityRenderer<TermiteTunnelerKingEntity> implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only while actuallyRender runs with a selected mesh; renderCubesOfBone then feeds
	 * bone poses into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass; while non-null, renderCube filters cubes against it and
	 * renderCubesOfBone skips the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at the start of render when ground debug drawing is on, otherwise
	 * null; renderRecursively uses it to turn a bone pose into an offset from the render origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus the render offset, paired with the inverse above.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public TermiteTunnelerKingRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerKingModel());
		this.shadowRadius = 1.4f;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerKingEntity animatable, ResourceLocation texture,
	                                MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities use the superclass choice; otherwise cutout without culling, using
		// getTextureLocation rather than the passed texture.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerKingEntity animatable, BakedGeoModel model,
	                      MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
	                      int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(b -> b.setHidden(true));
		model.getBone("tag_name").ifPresent(b -> b.setHidden(true));
		// Set on every frame; both sampling methods hard-code the same 9f, so they must change
		// together with this value.
		scaleHeight = scaleWidth = 9f;
		float s = animatable.geckoPreviewScale();
		// Skipped on re-render passes, so the preview scale is applied once per ordinary render
		// and not again for each pass.
		if (!isReRender && s != 1f)
			poseStack.scale(s, s, s);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerKingEntity animatable) {
		// A zero maximum removes the sideways death tilt.
		return 0;
	}

	/**
	 * Computes the world position of the named bone's pivot, replaying the same scale, rotation and
	 * animation setup the live render applies.
	 */
	@Override
	public net.minecraft.world.phys.Vec3 ultimateSampleSeat(net.minecraft.world.entity.Entity raw, float partialTick, String boneName) {
		// Returns null for any other entity type, for an unknown bone name, or for a scale that is
		// not finite.
		if (!(raw instanceof TermiteTunnelerKingEntity entity))
			return null;
		com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
		// Called only for its side effect; the returned model is discarded and the bone is looked
		// up on the geo model next.
		getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		software.bernie.geckolib.cache.object.GeoBone bone = getGeoModel().getBone(boneName).orElse(null);
		if (bone == null)
			return null;
		// With a preview scale of 1 this is 9; a NaN or infinite preview scale aborts before the
		// pose is touched.
		float scaleX = 9f * entity.geckoPreviewScale();
		if (!Float.isFinite(scaleX))
			return null;
		pose.scale(scaleX, scaleX, scaleX);
		// The riding branch below keeps the head within 85 degrees of the vehicle body. For
		// example, head 100 and vehicle body 10 wrap to 90, which clamps to 85, so the body
		// becomes 15. Since 85² = 7225 > 2500, the body gets 17 more and becomes 32, giving
		// netHeadYaw 68.
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float lerpBodyRot = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float lerpHeadRot = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = lerpHeadRot - lerpBodyRot;
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity living) {
			lerpBodyRot = net.minecraft.util.Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
			float ridingYRot = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(lerpHeadRot - lerpBodyRot),
					-85, 85);
			lerpBodyRot = lerpHeadRot - ridingYRot;
			if (ridingYRot * ridingYRot > 2500f)
				lerpBodyRot += ridingYRot * 0.2f;
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}
		// A sleeping entity is shifted back along the bed direction by its standing eye height
		// minus 0.1.
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				float eyePosOffset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				pose.translate(-bedDirection.getStepX() * eyePosOffset, 0.0F,
						-bedDirection.getStepZ() * eyePosOffset);
			}
		}
		float parentScaleX = entity.getScale();
		pose.scale(parentScaleX, parentScaleX, parentScaleX);
		// The age argument is ticks plus partial tick, so rotations that depend on time match the
		// live frame.
		applyRotations(entity, pose, entity.tickCount + partialTick, lerpBodyRot, partialTick, parentScaleX);
		float limbSwing = 0f;
		float limbSwingAmount = 0f;
		// Limb swing stays zero when riding or dead, which also forces moving to false below.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbSwingAmount = Math.min(1f, limbSwingAmount);
		}
		float limbSwingRot = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 motion = entity.getDeltaMovement();
		// Motion (0.02, 0, -0.04) averages to (0.02 + 0.04) / 2 = 0.03 and counts as moving only
		// if that reaches the threshold and the swing amount is non-zero.
		boolean moving = ((float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2f) >= getMotionAnimThreshold(entity)
				&& limbSwingAmount != 0;
		software.bernie.geckolib.animation.AnimationState<TermiteTunnelerKingEntity> animState = new software.bernie.geckolib.animation.AnimationState<>(
				entity, limbSwing, limbSwingAmount, partialTick, moving);
		animState.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		animState.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated, as the model data expects.
		animState.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw,
						-limbSwingRot));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animState::setData);
		// Poses the bones for this partial tick; the bone read afterwards carries those animated
		// transforms.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), animState, partialTick);
		// The same 0.01 lift is used in geckoRendererBones, so both sampling paths agree.
		pose.translate(0, 1.0e-2f, 0);
		// Move to the seat bone's pivot through its full parent chain.
		ultimateToSeat(pose, bone, true);
		// Transforming the origin gives the pivot's offset from the entity's feet in world units,
		// before the entity position is added.
		org.joml.Vector3f seat = pose.last().pose().transformPosition(new org.joml.Vector3f());
		double absSeatPosX = seat.x, absSeatPosY = seat.y, absSeatPosZ = seat.z;
		return new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()) + absSeatPosX,
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()) + absSeatPosY,
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()) + absSeatPosZ);
	}

	// Applies every parent's full bone transform first; the target bone itself is only moved to its pivot.
	private static void ultimateToSeat(com.mojang.blaze3d.vertex.PoseStack poseStack,
			software.bernie.geckolib.cache.object.GeoBone bone, boolean isTop) {
		// Recursing first applies the root's transform before each child, down to the target.
		if (bone.getParent() != null)
			ultimateToSeat(poseStack, bone.getParent(), false);
		software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(poseStack, bone);
		software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(poseStack, bone);
		// Rotation and scale about the pivot would leave the pivot point itself in place, and only
		// the matrix origin is read, so the top bone stops at its pivot.
		if (!isTop) {
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
		}
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity raw,
			float partialTick) {
		// Any other entity type yields an empty map; a non-finite scale does the same below.
		if (!(raw instanceof TermiteTunnelerKingEntity entity))
			return java.util.Map.of();
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			PoseStack pose = new PoseStack();
			float scaleX = 9f * entity.geckoPreviewScale();
			if (!Float.isFinite(scaleX))
				return java.util.Map.of();
			pose.scale(scaleX, scaleX, scaleX);
			boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
			float lerpBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
			float lerpHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
			float netHeadYaw = lerpHeadRot - lerpBodyRot;
			if (shouldSit && entity.getVehicle() instanceof LivingEntity living) {
				lerpBodyRot = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
				float ridingYRot = Mth.clamp(Mth.wrapDegrees(lerpHeadRot - lerpBodyRot), -85, 85);
				lerpBodyRot = lerpHeadRot - ridingYRot;
				if (ridingYRot * ridingYRot > 2500f)
					lerpBodyRot += ridingYRot * 0.2f;
				netHeadYaw = lerpHeadRot - lerpBodyRot;
			}
			if (entity.getPose() == Pose.SLEEPING) {
				Direction bedDirection = entity.getBedOrientation();
				if (bedDirection != null) {
					float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
					pose.translate(-bedDirection.getStepX() * eyePosOffset, 0.0F,
							-bedDirection.getStepZ() * eyePosOffset);
				}
			}
			float parentScaleX = entity.getScale();
			pose.scale(parentScaleX, parentScaleX, parentScaleX);
			applyRotations(entity, pose, entity.tickCount + partialTick, lerpBodyRot, partialTick, parentScaleX);
			float limbSwing = 0f;
			float limbSwingAmount = 0f;
			if (!shouldSit && entity.isAlive()) {
				limbSwingAmount = entity.walkAnimation.speed(partialTick);
				limbSwing = entity.walkAnimation.position(partialTick);
				if (entity.isBaby())
					limbSwing *= 3f;
				limbSwingAmount = Math.min(1f, limbSwingAmount);
			}
			float limbSwingRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
			Vec3 motion = entity.getDeltaMovement();
			boolean moving = ((float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2f) >= getMotionAnimThreshold(entity)
					&& limbSwingAmount != 0;
			AnimationState<TermiteTunnelerKingEntity> animState = new AnimationState<>(entity, limbSwing, limbSwingAmount,
					partialTick, moving);
			animState.setData(DataTickets.TICK, entity.getTick(entity));
			animState.setData(DataTickets.ENTITY, entity);
			animState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -limbSwingRot));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animState, partialTick);
			pose.translate(0, 1.0e-2f, 0);
			// Results are collected here, then returned as an unmodifiable copy through
			// Map.copyOf.
			java.util.LinkedHashMap<String, GeckoRendererBoneFrame> bones = new java.util.LinkedHashMap<>();
			Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
					Mth.lerp(partialTick, entity.zOld, entity.getZ()));
			// The whole-model frame goes under the MODEL_FRAME key, and only when all of its
			// values are finite.
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(pose, origin);
			if (modelFrame.finite())
				bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			Set<String> requested = GeckoRendererSources.requestedBones(raw);
			// When selected is non-null, the walk prunes every bone outside it; when requested is
			// non-null, frames are kept only for the names it holds.
			Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
			for (var bone : model.topLevelBones()) {
				// Caps the map at 1024 entries across all top-level bones.
				if (bones.size() >= 1024)
					break;
				geckoRendererWalk(pose, bone, origin, bones, 0, requested, selected);
			}
			return java.util.Map.copyOf(bones);
	}

	private static void geckoRendererWalk(PoseStack pose, GeoBone bone, Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> bones, int depth,
			Set<String> requested, Set<?> selected) {
		// Stops at 1024 entries or at depth 128, and skips bones outside a non-null selection
		// together with their children.
		if (bones.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Push and pop in a finally block so each sibling starts from its parent's pose even if a
		// child walk throws.
		pose.pushPose();
		try {
			RenderUtil.translateMatrixToBone(pose, bone);
			RenderUtil.translateToPivotPoint(pose, bone);
			RenderUtil.rotateMatrixAroundBone(pose, bone);
			RenderUtil.scaleMatrixForBone(pose, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f matrix = pose.last().pose();
				// Axis vectors are the images of the unit axes minus the position, so they carry
				// rotation and scale. Under a pure scale by 9, the X axis comes out as (9, 0, 0).
				Vector3f position = matrix.transformPosition(new Vector3f());
				Vector3f positiveX = matrix.transformPosition(new Vector3f(1, 0, 0));
				Vector3f positiveY = matrix.transformPosition(new Vector3f(0, 1, 0));
				Vector3f positiveZ = matrix.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(position.x, position.y, position.z),
						new Vec3(positiveX.x - position.x, positiveX.y - position.y, positiveX.z - position.z),
						new Vec3(positiveY.x - position.x, positiveY.y - position.y, positiveY.z - position.z),
						new Vec3(positiveZ.x - position.x, positiveZ.y - position.y, positiveZ.z - position.z));
				if (frame.finite())
					bones.put(bone.getName(), frame);
			}
			// The pivot is undone before the children are visited, matching the order of
			// translate, rotate, scale and untranslate used for rendering.
			RenderUtil.translateAwayFromPivotPoint(pose, bone);
			for (var child : bone.getChildBones()) {
				if (bones.size() >= 1024)
					break;
				geckoRendererWalk(pose, child, origin, bones, depth + 1, requested, selected);
			}
		} finally {
			pose.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TermiteTunnelerKingEntity animatable, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		// The earlier capture is saved and restored in finally, so a nested call leaves the outer
		// capture intact.
		AnimatedWorldMesh.Capture previousGpuCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A mesh is only tried on the first pass with a non-null render type. Its alpha comes
			// from the top byte, so 0x80 gives 128/255, about 0.502.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0f);
				if (mesh != null) {
					// Bones are sampled into the mesh capture instead of being drawn cube by cube.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == net.minecraft.client.renderer.RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight,
					packedOverlay, colour);
			// Runs after super has walked every bone into the capture. This assumes the buffer
			// source is a MultiBufferSource.BufferSource. For colour 0xFF336699, red is 51/255 =
			// 0.2, green 102/255 = 0.4, blue 153/255 = 0.6 and alpha 1.0.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 0xFF) / 255.0f, ((colour >> 8) & 0xFF) / 255.0f, (colour & 0xFF) / 255.0f, (colour >>> 24) / 255.0f);
		} finally {
			this.gpuCapture = previousGpuCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone,
			VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// With a capture active, the bone pose is recorded and no cubes are drawn.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// Tried only with Iris entity buffers and outside glow passes; if renderBone returns
		// false, the usual cube drawing follows.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Other entity types get three zeros.
		if (!(raw instanceof TermiteTunnelerKingEntity entity))
			return new double[3];
		double scale = 9.0 * entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel baked = getGeoModel().getBakedModel(
				getGeoModel().getModelResource(entity));
		// The model bounds are scaled evenly on all three axes by 9 times the preview scale times
		// the entity scale.
		return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(baked), scale * entity.getScale(),
				scale * entity.getScale(), scale * entity.getScale());
	}

	// Runs the draw with the given glow mask active, restoring the previous mask afterwards.
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation prev = this.geckoGlowMask;
		try {
			// Nested glow passes work because each restores the mask it found.
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = prev;
		}
	}

	@Override
	public void render(TermiteTunnelerKingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Both debug fields are saved and restored, so a nested render does not overwrite the
		// outer frame's values.
		Matrix4f previousDebugInverse = this.geckoGroundDrawInverse;
		Vec3 previousDebugOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Captured before super.render adds its own transforms, so it undoes just the
				// incoming camera-relative pose.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			// Bone markers are drawn from renderRecursively during this call, while the fields
			// above are set.
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = previousDebugInverse;
			this.geckoGroundDrawOrigin = previousDebugOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, TermiteTunnelerKingEntity animatable, GeoBone bone, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int color) {
		// Markers are drawn only on the first pass, only when debug drawing set the inverse, and
		// only for bones whose names are asked for.
		if (!isReRender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// A separate stack, so the bone transforms applied here leave the stack used by super
			// unchanged.
			PoseStack bonePose = new PoseStack();
			bonePose.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(bonePose, bone);
			RenderUtil.translateToPivotPoint(bonePose, bone);
			RenderUtil.rotateMatrixAroundBone(bonePose, bone);
			RenderUtil.scaleMatrixForBone(bonePose, bone);
			// Multiplying by the saved inverse cancels the pose at render start, leaving the bone
			// pivot's offset from the render origin, which is then added to the stored world
			// origin.
			Vector3f rendered = new Matrix4f(this.geckoGroundDrawInverse).mul(bonePose.last().pose()).transformPosition(new Vector3f());
			Vec3 world = this.geckoGroundDrawOrigin.add(rendered.x, rendered.y, rendered.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), world.x, world.y, world.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, color);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, skip cubes that the active glow mask hides.
		if (this.geckoGlowMask != null
				&& !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport gets the first chance at each cube; GeckoLib's own drawing runs only
		// when it returns false.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
