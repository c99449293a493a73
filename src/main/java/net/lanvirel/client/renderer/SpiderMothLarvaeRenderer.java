/*
 * Renders the larvae through GeckoLib at a base scale of 0.45 times the entity's preview scale,
 * and answers two outside queries: world-space frames for each bone and default model bounds.
 * geckoRendererBones repeats the render-time pose setup (body and head yaw, sleeping offset, limb
 * swing, animation state) on a fresh PoseStack without drawing, then walks the bone tree to record
 * each bone's pivot and axes. Drawing shares per-instance fields: gpuCapture, set in
 * actuallyRender so bones are sampled into a mesh instead of emitting vertices; geckoGlowMask, set
 * by geckoGlowPass to filter cubes; and the ground-debug inverse and origin, set in render and
 * read in renderRecursively. Each is saved and restored in a finally block, so nested or failing
 * calls leave the outer value in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;

import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.lanvirel.entity.layer.SpiderMothLarvaeLayer;
import net.lanvirel.entity.model.SpiderMothLarvaeModel;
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

public class SpiderMothLarvaeRenderer extends GeoEntityRenderer<SpiderMothLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public SpiderMothLarvaeRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new SpiderMothLarvaeModel());
		this.shadowRadius = 0.6f;
		this.addRenderLayer(new SpiderMothLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMothLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities use GeckoLib's default render type; otherwise a cutout type without
		// back-face culling is used, so faces seen from behind are still drawn.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMothLarvaeEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// The helper bones are hidden on the baked model every frame, so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 0.45 appears in geckoRendererBones and geckoRendererDefaultBounds; changing
		// only one makes the reported frames and bounds disagree with the drawn model.
		float s = 0.45f;
		this.scaleHeight = s;
		this.scaleWidth = s;
		// Extra preview scaling is applied once, outside re-render passes.
		float preview = animatable.geckoPreviewScale();
		if (!isReRender && preview != 1.0f)
			poseStack.scale(preview, preview, preview);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMothLarvaeEntity animatable) {
		// A zero maximum keeps the body from tipping over while it dies.
		return 0.0F;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		// Entities of any other type get an empty map rather than an error.
		if (!(rawEntity instanceof SpiderMothLarvaeEntity entity))
			return java.util.Map.of();

		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		// For example, a preview scale of 2 gives 0.9. A NaN or infinite result returns no frames
		// at all.
		float visualScale = 0.45f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		poseStack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float lerpBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float lerpHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = (lerpHeadRot - lerpBodyRot);
		// While riding a living vehicle, head yaw relative to the vehicle's body is clamped to ±85
		// degrees. Past 50 degrees (2500 is 50 squared) the body turns a further 20% toward the
		// head. Example: head 100 and vehicle body 0 give bounded 85 and body 15, then body 15 +
		// 17 = 32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity ridable) {
			lerpBodyRot = Mth.rotLerp(partialTick, ridable.yBodyRotO, ridable.yBodyRot);
			float boundedYaw = Mth.clamp(Mth.wrapDegrees(lerpHeadRot - lerpBodyRot), -85, 85);
			lerpBodyRot = lerpHeadRot - boundedYaw;
			if (boundedYaw * boundedYaw > 2500f)
				lerpBodyRot += boundedYaw * 0.2f;
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}
		// A sleeping entity is shifted back along its bed direction by its standing eye height
		// minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float eyePos = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-direction.getStepX() * eyePos, 0.0, -direction.getStepZ() * eyePos);
			}
		}
		float ageInTicks = entity.tickCount + partialTick;
		float nativeScale = entity.getScale();
		poseStack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, poseStack, ageInTicks, lerpBodyRot, partialTick, nativeScale);
		float limbSwingAmount = 0.0F;
		float limbSwing = 0.0F;
		// Limb swing is only read when not sitting and alive. Babies swing three times faster, and
		// the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3.0F;
			}
			if (limbSwingAmount > 1.0F) {
				limbSwingAmount = 1.0F;
			}
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		var deltaMovement = entity.getDeltaMovement();
		float motionThreshold = getMotionAnimThreshold(entity);
		// This is the mean of the absolute horizontal velocity components, e.g. x 0.02 and z -0.04
		// give 0.03. Moving also needs a nonzero limb amount.
		float deltaMovementNum = (float) (Math.abs(deltaMovement.x) + Math.abs(deltaMovement.z)) / 2;
		boolean isMoving = deltaMovementNum >= motionThreshold && limbSwingAmount != 0;
		AnimationState<SpiderMothLarvaeEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		long instanceId = this.getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		// This poses the bones. It must run after the state data is set, so the walk below reads
		// the animated transforms.
		this.getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		// The 0.01 lift is part of every recorded frame, including the root.
		poseStack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// The world position is interpolated, and each frame is this origin plus a pose-space
		// offset.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame root = GeckoRendererSources.modelFrame(poseStack, origin);
		if (root.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, root);
		// wanted limits which bone names are recorded. selected limits which bones are visited at
		// all, so unselected subtrees are pruned.
		java.util.Set<String> wanted = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				model.topLevelBones(), wanted, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone bone : model.topLevelBones()) {
			// Output is capped at 1024 frames, checked here and inside the walk.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, origin, frames, 0, wanted, selected);
		}
		return java.util.Map.copyOf(frames);
	}

	/**
	 * Records the frame of this bone and then of its descendants, depth-first. The walk stops at
	 * 1024 entries or depth 128. A null wanted records every visited bone, and a null selected
	 * visits every bone.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> output, int depth, java.util.Set<String> wanted, java.util.Set<?> selected) {
		if (output.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Pushing here and popping in finally keeps the caller's stack balanced even if a
		// transform throws.
		poseStack.pushPose();
		try {
			// Translation, pivot, rotation and scale are applied in this order, so the matrix maps
			// the origin onto the bone's pivot.
			RenderUtil.translateMatrixToBone(poseStack, bone);
			RenderUtil.translateToPivotPoint(poseStack, bone);
			RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			RenderUtil.scaleMatrixForBone(poseStack, bone);
			if (wanted == null || wanted.contains(bone.getName())) {
				Matrix4f pose = poseStack.last().pose();
				// The pivot is the image of the origin. Each axis is the image of a unit vector
				// minus the pivot, so it carries rotation and scale; with scale 0.45 and no
				// rotation, the X axis is (0.45, 0, 0).
				Vector3f pivot = pose.transformPosition(new Vector3f());
				Vector3f localX = pose.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f localY = pose.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f localZ = pose.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(pivot.x, pivot.y, pivot.z),
						new Vec3(localX.x - pivot.x, localX.y - pivot.y, localX.z - pivot.z),
						new Vec3(localY.x - pivot.x, localY.y - pivot.y, localY.z - pivot.z),
						new Vec3(localZ.x - pivot.x, localZ.y - pivot.y, localZ.z - pivot.z));
				if (frame.finite())
					output.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so children start from this bone's
			// transform rather than its pivot.
			RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (output.size() >= 1024)
					break;
				geckoRendererWalk(poseStack, child, origin, output, depth + 1, wanted, selected);
			}
		} finally {
			poseStack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, SpiderMothLarvaeEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is set aside, so a nested render cannot sample into it; finally puts
		// it back.
		AnimatedWorldMesh.Capture outerCapture = gpuCapture;
		gpuCapture = null;
		try {
			// Capture happens only on the primary pass. Alpha comes from the top byte, so
			// 0x80FFFFFF gives 128/255, about 0.502.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource,
						(colour >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// After the normal traversal has sampled every bone, the mesh is submitted once, with
			// the colour split into red, green, blue and alpha fractions. bufferSource must be a
			// BufferSource for this cast.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 255) / 255f, ((colour >> 8) & 255) / 255f, (colour & 255) / 255f, (colour >>> 24) / 255f);
		} finally {
			gpuCapture = outerCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// While a capture is active, bones are only sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The Iris geometry path is skipped during a glow pass. If renderBone returns false, the
		// default cube rendering runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity rawEntity) {
		// Entities of any other type get zero-size bounds.
		if (!(rawEntity instanceof SpiderMothLarvaeEntity entity))
			return new double[3];
		double scale = 0.45 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The model bounds are scaled uniformly by 0.45 × preview scale × entity scale, matching
		// the frames in geckoRendererBones.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
				scale * entity.getScale(), scale * entity.getScale());
	}

	// Glow-mask texture in effect during geckoGlowPass; null outside it.
	private ResourceLocation geckoGlowMask;
	private Matrix4f geckoGroundDrawInverse; private Vec3 geckoGroundDrawOrigin;  private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Runs draw with resource as the glow mask, then restores the previous mask even if draw
	 * throws.
	 */
	public void geckoGlowPass(ResourceLocation resource, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try { geckoGlowMask = resource; draw.run(); } finally { geckoGlowMask = previous; }
	}

	@Override
	public void render(SpiderMothLarvaeEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f previousInverse = geckoGroundDrawInverse; Vec3 previousOrigin = geckoGroundDrawOrigin;
		try {
			// When debug drawing is off, both fields are cleared so renderRecursively draws no
			// markers.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse of the starting pose lets renderRecursively express a bone's pivot
				// relative to that pose. The interpolated position plus the render offset then
				// turns it into a world point.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
					Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else { geckoGroundDrawInverse = null; geckoGroundDrawOrigin = null; }
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally { geckoGroundDrawInverse = previousInverse; geckoGroundDrawOrigin = previousOrigin; }
	}
	@Override public void renderRecursively(PoseStack poseStack, SpiderMothLarvaeEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the primary pass and only for bones that
		// AnimationGroundSupport asks for.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// The bone transforms go onto a separate stack seeded with the current pose, so the
			// real stack used for drawing is left untouched.
			PoseStack boneStack = new PoseStack(); boneStack.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(boneStack, bone); RenderUtil.translateToPivotPoint(boneStack, bone); RenderUtil.rotateMatrixAroundBone(boneStack, bone); RenderUtil.scaleMatrixForBone(boneStack, bone);
			Vector3f groundSpacePoint = new Matrix4f(geckoGroundDrawInverse).mul(boneStack.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(groundSpacePoint.x, groundSpacePoint.y, groundSpacePoint.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}
	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes not visible under the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// Cubes handled by CubeGeometrySupport skip the default GeckoLib cube rendering.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
