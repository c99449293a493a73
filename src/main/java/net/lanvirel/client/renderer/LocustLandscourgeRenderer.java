/*
 * Renders the locust entity through GeckoLib and also answers outside queries for per-bone world
 * frames and default bounds. On the draw path, render records optional ground-debug matrices.
 * actuallyRender may open a GPU mesh capture so that renderCubesOfBone samples bones instead of
 * writing vertices, and renderCube drops cubes hidden by an active glow mask. geckoRendererBones
 * replays the scale, rotation and animation steps on a fresh PoseStack and walks the bone tree to
 * collect frames. The four fields hold per-call state that each entry point saves and restores in
 * a finally block, so nested calls see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.model.LocustLandscourgeModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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

public class LocustLandscourgeRenderer extends GeoEntityRenderer<LocustLandscourgeEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh was selected; while non-null, renderCubesOfBone
	 * feeds bones to it instead of drawing them.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only during geckoGlowPass; renderCube then skips cubes the mask hides, and
	 * renderCubesOfBone bypasses the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry; paired with the origin below, it maps a bone's pose
	 * back to world coordinates for debug markers. Both are null when debug drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public LocustLandscourgeRenderer(EntityRendererProvider.Context context) {
		super(context, new LocustLandscourgeModel());
		shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(LocustLandscourgeEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the base render type; otherwise the translucent type lets the
		// alpha byte of the colour take effect.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, LocustLandscourgeEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every frame so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		LocustLandscourgeEntity animatable = entity;


		// The base preRender applies scaleHeight and scaleWidth; the preview scale is multiplied
		// in separately, and only on the initial pass, not on re-render passes.
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		scaleHeight = scale;
		scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(LocustLandscourgeEntity entityLivingBaseIn) {
		// Zero removes the sideways death tilt that the base applyRotations would add.
		return 0.0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity,
			float partialTick) {
		if (!(rawEntity instanceof LocustLandscourgeEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		// Starts from identity, so every bone frame is relative to the entity; the world origin is
		// added later.
		PoseStack stack = new PoseStack();
		// A NaN or infinite combined scale yields an empty map rather than non-finite frames.
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding, body yaw follows the vehicle, the head offset is clamped to ±85 degrees,
		// and past 50 degrees (2500 = 50²) the body turns a further 20% toward the head. Example:
		// head 100, vehicle body 0 gives clamped 85, body 15, then 15 + 17 = 32, so netHeadYaw is
		// 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted along the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Goes through the override below, so the entity's own visual yaw replaces bodyYaw.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limb motion counts only when not sitting and alive; babies swing three times faster, and
		// the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches the threshold and limbs are swinging; for
		// example, vx 0.1 and vz 0.02 give 0.06.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f) >= getMotionAnimThreshold(entity)
				&& limbAmount != 0;
		AnimationState<LocustLandscourgeEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick,
				moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Runs the animation controllers so the bone transforms match this partial tick before the
		// walk reads them.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// Shifts every bone frame by 0.01 along the already scaled and rotated up axis.
		stack.translate(0, 0.01f, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated world position is added to every bone position.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// requested limits which bones are recorded; selected limits which bones are visited at
		// all. A null set means no limit.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
						sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		// Total output is capped at 1024 entries, checked here and inside the walk.
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk. A bone outside selected is skipped with its whole subtree, and recursion
	 * stops below depth 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| (selected != null
				&& !selected.contains(bone)))
			return;
		// Pushing here and popping in finally keeps the stack balanced on an early return or an
		// exception.
		stack.pushPose();
		try {
			// Same translate, pivot, rotate, scale order that GeckoLib uses when drawing a bone.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null
					|| requested.contains(bone.getName())) {
				// Axis vectors are differences of transformed unit points, so they carry rotation
				// and scale; under a uniform scale of 2, each axis has length 2.
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
								new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
								new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
								new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot is undone before the children, so they inherit this bone's transform
			// without its pivot offset.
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

	/**
	 * The entity may replace the vanilla body yaw with its own sampled value.
	 */
	private float ultimateVisualYaw(LocustLandscourgeEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(LocustLandscourgeEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick,
				nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, LocustLandscourgeEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			int color) {
		// The outer capture is restored in finally, so a nested or failed render cannot leave a
		// stale capture.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture happens only on the first pass with mesh support and a render type; alpha
			// comes from the top byte of the colour.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture,
						buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
					color);
			// The super call has sampled each bone into the capture; submitting splits the colour
			// bytes, so 0x80FF0000 gives r 1, g 0, b 0, a 128/255. The cast requires buffers to be
			// a BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f,
						(color >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			int color) {
		// While capturing, the bone is sampled at the current pose and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The bone-level fast path applies only with Iris entity buffers and outside a glow pass;
		// when it returns false, default drawing follows.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}


	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Other entity types get a zero vector; otherwise the model bounds are scaled equally on
		// all three axes by the combined scale.
		if (!(rawEntity instanceof LocustLandscourgeEntity entity))
			return new double[3];
		double scale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
						scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask applies only while draw runs and is restored afterwards, even on an exception, so
	 * glow passes can nest.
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
	public void render(LocustLandscourgeEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The matrix is copied before inverting so the live pose stack is left unchanged.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, LocustLandscourgeEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay,
			int colour) {
		// The bone transform is rebuilt on a separate stack. Multiplying by the entry inverse
		// leaves the bone's offset from the render origin, which is then added to the world
		// origin. Markers are skipped on re-render passes.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes the mask hides are skipped; next, CubeGeometrySupport may draw
		// the cube itself, else GeckoLib draws it.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
