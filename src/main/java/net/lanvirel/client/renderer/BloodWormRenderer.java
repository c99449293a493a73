/*
 * Renders the blood worm through GeckoLib and also serves world-space bone frames and default
 * bounds to other systems through the two source interfaces. Drawing scales the model by a
 * procedure-derived factor, can divert bone output into an AnimatedWorldMesh capture, filters
 * cubes by an active glow mask and emits debug ground markers. The three per-draw fields are set
 * by render, actuallyRender and geckoGlowPass and restored in finally blocks, so nested calls see
 * their own values. geckoRendererBones replays posing and animation on a fresh PoseStack and walks
 * the bone tree to read frames without drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.BloodWormEntity;
import net.lanvirel.entity.model.BloodWormModel;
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

public class BloodWormRenderer extends GeoEntityRenderer<BloodWormEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass; while non-null, renderCube drops cubes GlowMaskSupport
	 * reports as not visible, and the Iris bone path is skipped.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at the start of render plus the interpolated world origin; both are set
	 * only while debug drawing is enabled and are read by renderRecursively.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public BloodWormRenderer(EntityRendererProvider.Context context) {
		super(context, new BloodWormModel());
		// A zero radius means no vanilla shadow is drawn.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(BloodWormEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible worms keep the base render type; all others draw translucent with the entity
		// texture.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, BloodWormEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pass so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(animatable);
		// super.preRender applies scaleWidth and scaleHeight, so the procedure value reaches the
		// stack through these fields.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview factor compounds with the procedure scale and is skipped on re-render
		// passes.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(final Entity rawEntity, final float partialTick) {
		if (!(rawEntity instanceof BloodWormEntity entity))
			return Map.of();
		var source = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		var stack = new PoseStack();
		// Combines procedure and preview scale, e.g. 1.5 × 2 = 3; a NaN or infinite product
		// returns an empty map before any stack math.
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean sitting = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle, body yaw follows the vehicle, head drift is clamped to ±85°, and
		// drift beyond 50° (2500 = 50²) turns the body 20% toward the head. Example: head 100,
		// vehicle 0 gives drift 85, body 15, then 15 + 17 = 32, so netHeadYaw is 68.
		if (sitting && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			netHeadYaw = headYaw - bodyYaw;
			float clampedYawDrift = Mth.clamp(Mth.wrapDegrees(netHeadYaw), -85f, 85f);
			bodyYaw = headYaw - clampedYawDrift;
			if (clampedYawDrift * clampedYawDrift > 2500f)
				bodyYaw += clampedYawDrift * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				// A sleeping worm is shifted against the bed direction by standing eye height
				// minus 0.1.
				float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bedDirection.getStepX() * eyeHeight, 0f, -bedDirection.getStepZ() * eyeHeight);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		float ageInTicks = entity.tickCount + partialTick;
		// Goes through the override below, so body yaw gets the entity's visual-yaw sampling.
		applyRotations(entity, stack, ageInTicks, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0f;
		float limbSwingAmount = 0.0f;
		// Limb swing stays zero when riding or dead; babies triple the swing phase and the amount
		// is capped at 1.
		if (!sitting && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbSwingAmount = Math.min(1f, limbSwingAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 entityDeltaMovement = entity.getDeltaMovement();
		// Mean of the absolute horizontal velocity components, e.g. (0.1 + 0.05) / 2 = 0.075.
		float motionThreshold = (float) (Math.abs(entityDeltaMovement.x) + Math.abs(entityDeltaMovement.z)) / 2f;
		boolean hasMovedHorizontally = motionThreshold >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		var animationState = new AnimationState<BloodWormEntity>(entity, limbSwing, limbSwingAmount, partialTick, hasMovedHorizontally);
		long instanceId = getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(sitting, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		// Animations are evaluated here on the same baked model used for drawing, so bone
		// transforms read below reflect this tick.
		getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		stack.translate(0, 0.01f, 0);
		var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		// Frames are computed relative to the stack and then offset by this interpolated world
		// position.
		var origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// A null selection means the walk does not restrict by hierarchy.
		var selected = GeckoRendererSources.selectedHierarchy(source.topLevelBones(), requestedBones, GeoBone::getName,
				GeoBone::getChildBones);
		for (var root : source.topLevelBones()) {
			// Results are capped at 1024 entries, checked here and inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requestedBones, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(final PoseStack stack, final GeoBone bone, final Vec3 origin,
			final Map<String, GeckoRendererBoneFrame> result, final int depth, final Set<String> requested,
			final Set<?> selected) {
		// Stops at the entry cap, beyond depth 128, or when a selection exists and excludes this
		// bone.
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses before drawing a bone's cubes.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				var matrix = stack.last().pose();
				// The pivot is the transformed origin, and each axis is a transformed unit vector
				// minus the pivot, so it carries rotation and scale; a uniform bone scale of 2
				// gives axes of length 2.
				var pivot = matrix.transformPosition(new Vector3f());
				var posX = matrix.transformPosition(new Vector3f(1f, 0f, 0f));
				var posY = matrix.transformPosition(new Vector3f(0f, 1f, 0f));
				var posZ = matrix.transformPosition(new Vector3f(0f, 0f, 1f));
				var frame = new GeckoRendererBoneFrame(
						origin.add(pivot.x, pivot.y, pivot.z),
						new Vec3(posX.x - pivot.x, posX.y - pivot.y, posX.z - pivot.z),
						new Vec3(posY.x - pivot.x, posY.y - pivot.y, posY.z - pivot.z),
						new Vec3(posZ.x - pivot.x, posZ.y - pivot.y, posZ.z - pivot.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are posed from the bone's origin, not its pivot, matching the draw path.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps pushes and pops balanced even if a transform throws.
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(final BloodWormEntity entity, final float partialTick, final float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(BloodWormEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, BloodWormEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The previous capture is restored in finally so a nested call cannot leak or clear an
		// outer capture.
		var previousCapture = gpuCapture;
		gpuCapture = null;
		try {
			// Capture starts only on a primary pass; alpha is the top colour byte, e.g. 0x80 gives
			// 128/255 ≈ 0.502.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// The capture is submitted after super has sampled every bone; buffers must be a
			// BufferSource. Colour 0xFFFF8000 unpacks to r 1, g ≈ 0.502, b 0, a 1.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 0xff) / 255f,
						(color >> 8 & 0xff) / 255f, (color & 0xff) / 255f, (color >>> 24) / 255f);
		} finally {
			gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris path runs only outside a glow pass; if renderBone returns false the base method
		// draws.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(final Entity raw) {
		if (raw instanceof BloodWormEntity entity) {
			// Bounds scale uniformly by procedure × preview × native scale; other entities get
			// three zeros.
			double scale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
					scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Runs draw with the mask set and restores the prior mask afterwards, even if draw throws.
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
	public void render(BloodWormEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse lets renderRecursively express a bone pose relative to the pose at
				// render start.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ()))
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
	public void renderRecursively(PoseStack stack, BloodWormEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are computed only on primary passes, for bones the debug support asks for.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			var diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// inverse(start pose) × bone pose maps the bone pivot into render-start space, which
			// is then offset by the world origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes outside the mask are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport emitted the cube, so the base method is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
