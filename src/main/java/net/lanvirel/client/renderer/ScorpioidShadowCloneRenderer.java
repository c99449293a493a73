/*
 * Draws the shadow clone with GeckoLib, and also works out world-space bone frames and default
 * model bounds for other code through the two source interfaces. In a normal frame, render sets up
 * the ground-debug state and then hands off to GeckoLib. actuallyRender may start a mesh capture,
 * and while it is active renderCubesOfBone samples bone poses into it instead of writing vertices.
 * geckoGlowPass sets a mask texture that renderCube uses to drop cubes. Each of the four fields
 * holds per-call state that is saved and then restored in a finally block, so a nested call never
 * leaks its value into the outer one. geckoRendererBones repeats the scale, rotation and animation
 * steps on a fresh PoseStack and draws nothing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.lanvirel.entity.model.ScorpioidShadowCloneModel;
import net.lanvirel.procedures.MothShadowCloneEntityVisualScaleProcedure;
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

public class ScorpioidShadowCloneRenderer extends GeoEntityRenderer<ScorpioidShadowCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh was selected. While it is set, bones are sampled
	 * into it rather than drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass. While it is non-null, renderCube skips cubes hidden by the
	 * mask, and renderCubesOfBone always takes the superclass path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the entity's base pose, set in render only when ground debug drawing is on.
	 * renderRecursively uses it to turn bone poses back into world offsets.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public ScorpioidShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpioidShadowCloneModel());
		// Ground shadow radius of 2 blocks.
		this.shadowRadius = 2.0f;
	}

	@Override
	public RenderType getRenderType(ScorpioidShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// An invisible clone keeps the superclass choice. A visible clone always uses the
		// translucent entity type, so alpha in the texture or colour shows through.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpioidShadowCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden again on every frame, so these two bones are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		Level world = animatable.level();
		// The procedure's world-based scale is written into the superclass scale fields, which
		// apply it to both height and width.
		final float scaleValue = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		this.scaleHeight = scaleValue;
		this.scaleWidth = scaleValue;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scale goes onto the stack only on the first pass, so a re-render pass on the
		// same stack is not scaled a second time.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ScorpioidShadowCloneEntity animatable) {
		// A zero death rotation keeps a dying clone from tipping onto its side.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ScorpioidShadowCloneEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.level();
		// If the combined scale is NaN or infinite, no frames are produced at all.
		float visualScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();

		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;

		// When riding a living vehicle, body yaw follows the vehicle and head yaw is clamped to
		// ±85° relative to it. Example: head 100, vehicle body 0 gives clamped 85 and body 15.
		// Since 85² = 7225 > 2500 (|clamped| > 50), the body turns 17 more to 32, leaving
		// netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping clone is shifted back along the bed direction by standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Uses age in ticks plus partialTick, as GeckoLib's own render does.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limb motion stays zero while riding or dead. A baby's swing is tripled, and the amount
		// is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Counts as moving when average horizontal speed reaches the threshold and the limbs move.
		// Example: x 0.03, z 0.01 gives 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<ScorpioidShadowCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Extra state data must be added before handleAnimations, so the bones carry this tick's
		// animated pose before the walk reads them.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01f, 0);

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position. Every frame's stack-space point is added to it.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// When a bone set is requested, the walk is limited to the selected hierarchy, so
		// unrelated subtrees are never visited.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Stops once 1024 frames are collected, the same cap the walk checks.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Collects at most 1024 bone frames and descends at most 128 levels deep.
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A null selected set means no pruning. A bone outside the set is skipped together with
		// all its children.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The pop in finally keeps the shared stack balanced even if a transform throws.
		stack.pushPose();
		try {
			// Same transform order as GeckoLib's recursive render, so frames match the drawn pose.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// With no requested set, every bone is recorded. Otherwise only requested names are
			// stored, though ancestors are still passed through to reach them.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				// Each axis is a transformed unit point minus the origin, so it carries both
				// rotation and scale. Example: a bone scaled 2 with no rotation gets x axis
				// (2,0,0).
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before the children matches GeckoLib, since each child applies its
			// own pivot.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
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
	public void actuallyRender(PoseStack stack, ScorpioidShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Saved and cleared, so a nested or re-render call never samples into the outer capture.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!rerender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Alpha is the top byte. Example: 0x80FFFFFF gives 128/255 ≈ 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (colour >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// During this call, renderCubesOfBone feeds each bone pose into the capture instead of
			// writing vertices.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, rerender, partial, light, overlay, colour);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (colour >> 16 & 255) / 255.0F, (colour >> 8 & 255) / 255.0F, (colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			// Restoring the outer capture keeps a nested render from changing it.
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The cube geometry path is tried only when Iris entity buffers are in use and no glow
		// mask is set. If that path returns false, the superclass draws the bone as usual.
		if (!AnimatedWorldMesh.usesIrisEntityBuffers() || geckoGlowMask != null || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// A non-clone gets zero bounds on all three axes.
		if (!(raw instanceof ScorpioidShadowCloneEntity entity))
			return new double[3];

		Level world = entity.level();
		double scale = MothShadowCloneEntityVisualScaleProcedure.execute(world) * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The same factor scales all three axes: world scale × preview scale × entity scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs draw with the mask set. The previous mask comes back even if draw throws, so nested
	 * passes restore the outer one.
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
	public void render(ScorpioidShadowCloneEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// Stores the inverse base pose and interpolated position plus render offset only while
			// debug drawing is on. Otherwise both are cleared, so a nested render does not inherit
			// them.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, ScorpioidShadowCloneEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// A marker is drawn only on the first pass, for bones the ground support asks for.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// The bone transform is rebuilt on a separate stack, so the real stack passed to super
			// is not changed.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse base pose × bone pose gives the bone origin relative to the entity's base.
			// Adding the stored world origin then places it in the world.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// In a glow pass, cubes not visible under the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means the geometry support already drew the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
