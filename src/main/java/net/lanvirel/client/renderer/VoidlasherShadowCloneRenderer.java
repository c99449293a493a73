/*
 * Draws the shadow clone through GeckoLib, hiding two helper bones and scaling the model by a
 * world-derived visual scale times the entity's preview scale. geckoRendererBones rebuilds the
 * same chain of pose transforms without drawing: scale, yaw (adjusted when riding), sleeping
 * offset, native scale and rotations. It then runs the animations and walks the bone tree into
 * world-space frames keyed by bone name. During drawing, render, actuallyRender and geckoGlowPass
 * each set a field only for the length of their inner call, restoring the earlier value in
 * finally. renderCubesOfBone, renderRecursively and renderCube read those fields to sample, mark
 * or filter cube output.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.VoidlasherShadowCloneEntity;
import net.lanvirel.entity.model.VoidlasherShadowCloneModel;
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

public class VoidlasherShadowCloneRenderer extends GeoEntityRenderer<VoidlasherShadowCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public VoidlasherShadowCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new VoidlasherShadowCloneModel());
		this.shadowRadius = 2.0f;
	}

	@Override
	public RenderType getRenderType(VoidlasherShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// An invisible clone falls back to the superclass render type; otherwise the texture is
		// drawn with entityTranslucent, so its alpha blends.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, VoidlasherShadowCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden every frame before super.preRender, so these bones never emit cubes, though their
		// transforms still exist.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));

		Level world = animatable.level();
		float s = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		// These are the superclass scale fields, so the procedure result is re-read and applied on
		// every frame.
		this.scaleHeight = s;
		this.scaleWidth = s;
		float previewScale = animatable.geckoPreviewScale();
		// Skipped on rerender passes so the preview scale is not applied a second time on the same
		// stack; a value of exactly 1 needs no scaling.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(VoidlasherShadowCloneEntity entityLivingBaseIn) {
		// A zero maximum means the clone does not tip over while dying.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof VoidlasherShadowCloneEntity entity))
			return Map.of();

		// The stack starts as identity, so every frame below is relative to the entity, and origin
		// is added only when frames are built.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();

		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();

		float visualScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world) * entity.geckoPreviewScale();
		// A NaN or infinite scale returns no frames rather than frames full of non-finite values.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// Example: head yaw 100 over a vehicle body yaw of 0 wraps to 100 and clamps to 85,
			// giving body yaw 15. Since 85² = 7225 > 2500, body yaw gains 17 to become 32, and
			// netHeadYaw is 68.
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping clone is moved against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// The age passed in is tickCount plus partialTick; bodyYaw here may already be the
		// vehicle-adjusted value.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay 0 while riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Example: velocity x 0.1 and z 0.05 average to 0.075 against the threshold; a zero
		// limbAmount, as when riding, never counts as moving.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<VoidlasherShadowCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated into the model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Uses the same instance id as drawing, so bone rotations reflect this partial tick before
		// the walk reads them.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);

		// Lifts the model by 0.01 blocks before any bone is walked.
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position of the entity; each frame's position is this plus the
		// stack-transformed offset.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, x), Mth.lerp(partialTick, entity.yOld, y), Mth.lerp(partialTick, entity.zOld, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in this set are visited, which lets ancestors of requested bones be walked
		// without being recorded.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// 1024 frames is a hard cap shared with the recursive walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The copy is unmodifiable and does not keep the LinkedHashMap's insertion order.
		return Map.copyOf(result);
	}

	// Walks the bone tree, collecting world-space frames; capped at 1024 frames and depth 128
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A null selected set visits every bone; a bone outside it prunes its whole subtree.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The try/finally pop keeps each bone's transforms local to its own subtree, even if an
		// exception unwinds.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone; otherwise only named bones are
			// recorded.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// p is the bone's position; the images of the three unit vectors minus p give the
				// bone's axes, scale included. Example: a total scale of 2 gives an x axis of
				// (2,0,0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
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
	 * Non-null only inside the first pass of actuallyRender when a mesh was selected;
	 * renderCubesOfBone then samples bones instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only while geckoGlowPass runs its draw.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Set, along with the origin below, only while render runs with ground debug drawing enabled.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	@Override
	public void actuallyRender(PoseStack stack, VoidlasherShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The previous capture is restored in finally so nested renders do not lose an outer
		// capture.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Alpha comes from the top byte of color; 0x80FFFFFF gives 128/255, about 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted after the bone walk has sampled every bone; buffers must then be a
			// BufferSource, or the cast throws.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F,
						(color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			// The bone's pose is recorded for the captured mesh and no vertices are written.
			gpuCapture.sample(bone, stack);
			return;
		}
		// A true result from CubeGeometrySupport means it drew the bone; this route is not taken
		// during a glow pass.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// A non-clone entity gets zero bounds.
		if (!(raw instanceof VoidlasherShadowCloneEntity entity))
			return new double[3];
		Level world = entity.level();
		double scale = MothShadowCloneEntityVisualScaleProcedure.execute(world) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The same factor applies on all three axes. Example: procedure 1.5, preview 1 and native
		// scale 2 give 3.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask applies only while draw runs; finally restores the outer mask, so nested glow
	 * passes unwind correctly.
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
	public void render(VoidlasherShadowCloneEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse of the entity-level pose lets later bone matrices be turned back
				// into entity-local offsets.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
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
	public void renderRecursively(PoseStack stack, VoidlasherShadowCloneEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial,
			int light, int overlay, int colour) {
		// Only on first passes, when debug data was captured in render and this bone is marked.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			// Starts from the current pose and applies the bone transforms in the same order as
			// geckoRendererWalk.
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying by the stored inverse cancels the camera and entity-level transforms,
			// leaving the bone pivot in entity-local space.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes the mask does not show are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport drew the cube itself.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
