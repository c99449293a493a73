/*
 * Draws the crab larvae entity through GeckoLib and also serves its posed bones to other code.
 * preRender hides the "hitbox" and "tag_name" bones and sets a uniform scale from
 * CrabLarvaeEntityVisualScaleProcedure and the preview scale. geckoRendererBones replays the
 * animation off-screen to return world-space bone frames, and geckoRendererDefaultBounds scales
 * the model's bounds by the same factors. Four fields hold per-call state: actuallyRender,
 * geckoGlowPass and render each set one and restore the old value in a finally block. While set,
 * these fields change how renderCubesOfBone, renderCube and renderRecursively draw.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.CrabLarvaeEntity;
import net.lanvirel.entity.layer.CrabLarvaeLayer;
import net.lanvirel.entity.model.CrabLarvaeModel;
import net.lanvirel.procedures.CrabLarvaeEntityVisualScaleProcedure;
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

public class CrabLarvaeRenderer extends GeoEntityRenderer<CrabLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender; while set, renderCubesOfBone samples each bone into the
	 * mesh instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; renderCube then skips cubes not visible in this mask,
	 * and renderCubesOfBone avoids the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, paired with the interpolated world position plus render
	 * offset; both are set only when debug drawing is enabled.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public CrabLarvaeRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new CrabLarvaeModel());
		this.shadowRadius = 1.2f;
		this.addRenderLayer(new CrabLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(CrabLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities get the parent's type; otherwise cutout-no-cull drops transparent
		// texels and draws both faces of each quad.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CrabLarvaeEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		this.scaleHeight = (float) CrabLarvaeEntityVisualScaleProcedure.execute(animatable);
		// Width copies height, so the procedure's value scales the model uniformly.
		this.scaleWidth = this.scaleHeight;
		float previewScale = animatable.geckoPreviewScale();
		// The preview factor is applied only on the first pass, not on re-renders; a factor of 1.0
		// is skipped as a no-op.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(CrabLarvaeEntity animatable) {
		// Zero turns off the tip-over rotation during death.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof CrabLarvaeEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// The same factors as preRender: a procedure value of 0.5 with a preview scale of 2.0
		// gives 1.0.
		float visualScale = (float) CrabLarvaeEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head stays within 85°
		// of it, with 20% more turn past 50°. Example: head 100, vehicle 0 gives clamped 85, body
		// 15, plus 17 = 32, so net head yaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) {
				bodyYaw += clamped * 0.2f;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed's facing by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// The adjusted bodyYaw still passes through ultimateVisualYaw inside applyRotations.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limbs animate only when alive and not sitting; a baby's swing is tripled and the amount
		// is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3f;
			}
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| velocity reaches the threshold and limb amount is
		// non-zero; velocity (0.02, 0, 0.04) averages 0.03.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity) && limbAmount != 0f;
		AnimationState<CrabLarvaeEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Once the state is filled, handleAnimations poses the baked bones, so the walk below
		// reads this partial tick's pose.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are offsets from the identity-started stack, added to this interpolated position
		// to give world coordinates.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that applies each bone's translate, pivot, rotation and scale to the shared
	 * stack, records the frame, then recurses. pushPose/popPose in finally keep the stack
	 * balanced. Stops at 1024 entries or beyond depth 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128)
			return;
		// A non-null selected set prunes a bone together with its whole subtree.
		if (selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// With requested null, every visited bone is recorded. Each axis is the image of a
			// unit vector minus the image of the origin, so it keeps rotation and scale; a pure
			// scale of 2 gives the x axis (2,0,0).
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot is removed before the children so they build on the parent's transform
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

	private float ultimateVisualYaw(CrabLarvaeEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);

		return yaw;
	}

	@Override
	protected void applyRotations(CrabLarvaeEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		// Both real rendering and geckoRendererBones pass through here, so the entity's sampled
		// yaw replaces body yaw in both.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, CrabLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// The outer capture is saved and restored, and cleared for this call, so re-render passes
		// draw normally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Alpha is the top byte of the ARGB colour, for example 0x80 gives 128/255 ≈
				// 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null) {
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted after super has sampled every bone; buffers must be a BufferSource for the
			// cast, and colour is split into RGBA fractions.
			if (gpuCapture != null) {
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, (color >>> 24) / 255f);
			}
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
		// The bone-level CubeGeometrySupport path applies only when usesIrisEntityBuffers is true
		// and no glow mask is active; if it returns false, the cube-by-cube path runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zeros; otherwise the model bounds are scaled on all axes by
		// procedure × preview × entity scale.
		if (!(raw instanceof CrabLarvaeEntity entity))
			return new double[3];
		double scale = CrabLarvaeEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs draw with the mask active; finally restores the previous mask, so nested passes and
	 * exceptions keep the outer value.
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
	public void render(CrabLarvaeEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// Without debug drawing both fields are nulled, which turns off the marker branch in
			// renderRecursively for this call.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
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
	public void renderRecursively(PoseStack stack, CrabLarvaeEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
			float partial, int light, int overlay, int colour) {
		// For marker bones on the first pass, the bone transform is rebuilt on a copy. The stored
		// inverse times that pose maps the bone's origin back into the render-entry frame, and
		// adding the world origin gives its world position. super still receives the unchanged
		// stack.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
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
		// In a glow pass, cubes hidden by the mask draw nothing; CubeGeometrySupport may draw a
		// cube itself, and the parent draws it only when that returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
