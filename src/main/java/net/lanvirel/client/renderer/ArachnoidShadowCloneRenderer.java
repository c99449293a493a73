/*
 * Renders the arachnoid shadow clone through GeckoLib and also supplies other code with
 * world-space bone frames and default model bounds for the entity. Both the renderer and the bone
 * and bounds queries scale the model by a world-derived factor times the entity's preview scale.
 * Three pieces of per-call state (GPU mesh capture, glow mask texture, ground-debug matrices) are
 * set by an outer method and read by the cube and bone hooks that super's render traversal calls.
 * Each outer method restores the previous value in a finally block, so nested calls keep their own
 * state and an exception cannot leave stale state behind. geckoRendererBones replays the render
 * pose setup on a fresh PoseStack instead of drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.lanvirel.entity.layer.ArachnoidShadowCloneLayer;
import net.lanvirel.entity.model.ArachnoidShadowCloneModel;
import net.lanvirel.procedures.ArachnoidShadowScaleProcedure;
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

public class ArachnoidShadowCloneRenderer extends GeoEntityRenderer<ArachnoidShadowCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * records bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only during geckoGlowPass; when non-null, renderCube drops cubes GlowMaskSupport reports
	 * invisible and renderCubesOfBone skips the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at the start of render, plus the interpolated world position with render
	 * offset below; both are set only while ground debug drawing is enabled for the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public ArachnoidShadowCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new ArachnoidShadowCloneModel());
		this.shadowRadius = 2f;
		this.addRenderLayer(new ArachnoidShadowCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(ArachnoidShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Visible clones always use cutout-no-cull with the texture from getTextureLocation, not
		// the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ArachnoidShadowCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
						  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden on every pass so these helper bones never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		Level world = animatable.level();
		// The world-derived scale goes into scaleHeight and scaleWidth, which super.preRender
		// applies.
		float scale = (float) ArachnoidShadowScaleProcedure.execute(world);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the main pass, not on re-render passes, and skipped when it equals 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ArachnoidShadowCloneEntity animatable) {
		// Zero removes the death tilt.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types yield an empty map rather than an error.
		if (!(rawEntity instanceof ArachnoidShadowCloneEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Same product of world scale and preview scale that rendering uses; a non-finite value
		// (for example, one from an infinite world scale) returns no frames.
		float visualScale = (float) ArachnoidShadowScaleProcedure.execute(entity.level()) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Seated on a living vehicle, the body follows the vehicle and the head offset is clamped
		// to ±85°; beyond 50° (2500 = 50²) the body turns a further 20% toward the head. Example:
		// head 70°, vehicle body 0° gives clamp 70, 4900 > 2500, so body 14° and net head yaw 56°.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
			bodyYaw = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			float clampedYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F)
				bodyYaw += clampedYaw * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// Sleeping entities are shifted along the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bedDirection.getStepX() * eyePosOffset, 0, -bedDirection.getStepZ() * eyePosOffset);
			}
		}
		float ageInTicks = entity.tickCount + partialTick;
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, ageInTicks, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;
		// Limb swing stays zero while seated or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 deltaMovement = entity.getDeltaMovement();
		float motionThreshold = this.getMotionAnimThreshold(entity);
		// Moving means the mean of |dx| and |dz| reaches the model's threshold and limb swing is
		// nonzero.
		boolean isMoving = ((float) (Math.abs(deltaMovement.x) + Math.abs(deltaMovement.z)) / 2.0f) >= motionThreshold && limbSwingAmount != 0;
		AnimationState<ArachnoidShadowCloneEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		// Builds the same animation state a render pass would and runs handleAnimations, so bone
		// transforms match this partial tick before the walk reads them.
		long instanceId = this.getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		this.getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		stack.translate(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; each frame adds its pose-space offset to this origin.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// The walk skips any bone not in the selected hierarchy, and records frames only for
		// requested names.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The result is capped at 1024 entries across the whole walk.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy.
		return Map.copyOf(result);
	}

	// Walks the bone hierarchy, recording a world-space frame for each requested bone
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A null requested set records every visited bone, and a null selected set visits all;
		// recursion stops past depth 128.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		stack.pushPose();
		try {
			// Same transform sequence renderRecursively uses below for the diagnostic pose.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// The position is the transformed origin; each axis is a transformed unit point
				// minus that position, so it keeps rotation and scale but drops translation. With
				// a pure scale of 2, each axis has length 2.
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Children are walked from the bone's frame with the pivot offset undone.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the shared stack balanced if a bone throws.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, ArachnoidShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The previous capture is saved, and a nested render starts with none.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture is tried only on the main pass. Alpha comes from the top byte of color, so
			// 0x80 gives 128/255 ≈ 0.5.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				// The flag records whether the type is the translucent entity type for this
				// texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// Super's traversal reaches renderCubesOfBone, which fills the capture instead of the
			// vertex buffer.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Assumes buffers is a BufferSource. Example: color 0xFF336699 unpacks to r 0.2, g
			// 0.4, b 0.6, a 1.0.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The bone-level geometry path is used only with Iris entity buffers and no glow mask; if
		// it returns false, super draws.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ArachnoidShadowCloneEntity entity) {
			// Uniform scale is world scale × preview scale × entity scale; other entities get
			// three zeros.
			double scale = ArachnoidShadowScaleProcedure.execute(entity.level()) * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Runs draw with the glow mask set, then restores the prior mask, so passes may nest.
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

	@Override
	public void render(ArachnoidShadowCloneEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// Debug state is computed from the incoming pose before super applies any entity
			// transforms.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partial, stack, buffers, light);
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, ArachnoidShadowCloneEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Diagnostics run only on the main pass, while debug state is set and a marker is
		// requested for this bone.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// The current pose times the bone transform, times the render-start inverse, gives the
			// bone's offset from the render origin; adding the stored world origin gives its world
			// position.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			org.joml.Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes outside the mask are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// CubeGeometrySupport draws the cube when it can; otherwise super draws it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
