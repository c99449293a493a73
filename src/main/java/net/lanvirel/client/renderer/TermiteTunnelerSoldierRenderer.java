/*
 * Renders the tunneler soldier through GeckoLib at six times scale. It also answers outside
 * queries for world-space bone frames and for default model bounds. geckoRendererBones replays the
 * yaw, sleeping offset, scaling and animation steps away from any draw call, then walks the bone
 * tree and records each bone's position and axes. During a draw, render, actuallyRender and
 * geckoGlowPass each save a field, set it for the nested call and restore it in a finally block.
 * renderRecursively, renderCubesOfBone and renderCube read those fields to draw ground debug
 * markers, divert bones into a GPU mesh capture, or skip cubes outside a glow mask.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TermiteTunnelerSoldierEntity;
import net.lanvirel.entity.model.TermiteTunnelerSoldierModel;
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

public class TermiteTunnelerSoldierRenderer extends GeoEntityRenderer<TermiteTunnelerSoldierEntity>
		implements GeckoRendererBoneSource,
		GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bone poses instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Glow-mask texture in effect while geckoGlowPass runs its draw, and null outside a pass.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at entry to render, set only while ground debug drawing is enabled, so
	 * renderRecursively can turn bone matrices back into offsets from the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with the inverse above.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public TermiteTunnelerSoldierRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerSoldierModel());
		this.shadowRadius = 1.0F;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerSoldierEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass's render type; otherwise the type is cutout
		// without face culling, built from getTextureLocation rather than the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerSoldierEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {

		// Hides the helper bones named hitbox and tag_name so they are never drawn.
		if (model.getBone("hitbox").isPresent())
			model.getBone("hitbox").get().setHidden(true);
		if (model.getBone("tag_name").isPresent())
			model.getBone("tag_name").get().setHidden(true);
		// The factor 6 is repeated by hand in geckoRendererBones and geckoRendererDefaultBounds,
		// so those results match what is drawn.
		float scale = 6.0F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied on the first pass only; re-renders already run on the
		// scaled stack.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);

	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerSoldierEntity animatable) {
		// Zero removes the sideways tip during the death animation.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TermiteTunnelerSoldierEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// For example, a preview scale of 0.5 gives 3.0. A NaN or infinite product returns an
		// empty map rather than non-finite frames.
		float visualScale = 6.0f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body yaw comes from the vehicle and the head offset is
		// clamped to ±85 degrees. Beyond 50 degrees (2500 is 50 squared) the body turns a further
		// 20 percent. Head 70 and vehicle 0 give clamped 70, body 0 + 14 = 14, and net head yaw
		// 56.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0f;
		float limbAmount = 0.0f;
		// Limb motion applies only to a living entity that is not riding; a baby's swing is
		// tripled and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		var velocity = entity.getDeltaMovement();
		// Counts as moving when the mean of the absolute x and z velocity reaches the threshold
		// and the limbs are moving.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<TermiteTunnelerSoldierEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		// The state data matches what the draw path supplies. handleAnimations must run before the
		// walk, because it sets the bone rotations the walk reads.
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position that every recorded frame is offset by.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		// The selected hierarchy limits which bones are visited; the requested set limits which
		// bones are recorded.
		var selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(),
				requested,
				bone -> bone.getName(),
				bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// At most 1024 frames are collected in total, checked here and inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The returned copy is unmodifiable and does not keep insertion order.
		return java.util.Map.copyOf(result);
	}

	private static void geckoRendererWalk(
			PoseStack stack,
			GeoBone bone,
			Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result,
			int depth,
			Set<String> requested,
			Set<?> selected) {
		// Stops at the frame cap, below depth 128, or at a bone outside a non-null selection; a
		// null selection walks every bone.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// The push is paired with a pop in finally, so the caller's stack is restored even if a
		// transform throws.
		stack.pushPose();
		try {
			// The same four transforms, in the same order, appear in renderRecursively's
			// diagnostic.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// The position is the transformed origin. Each axis is a transformed unit vector
				// minus that point, so with no rotation and scale 6 each axis has length 6.
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f y = m.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f z = m.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame =
						new GeckoRendererBoneFrame(
								origin.add(p.x, p.y, p.z),
								new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
								new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
								new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot translation is undone before the children are visited, leaving this bone's
			// rotation and scale on the stack for them.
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

		@Override
		public void actuallyRender(PoseStack stack, TermiteTunnelerSoldierEntity entity, BakedGeoModel model, RenderType type,
				MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
			// The previous capture is saved and cleared, so nested renders start without one;
			// finally puts it back.
			AnimatedWorldMesh.Capture previous = gpuCapture;
			gpuCapture = null;
			try {
				// A capture is attempted only on the first pass, with a mesh available and a known
				// type. Alpha comes from the top byte of the ARGB colour: 0x80 gives about 0.502.
				if (!reRender && AnimatedWorldMesh.available() && type != null) {
					ResourceLocation texture = getTextureLocation(entity);
					AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
							(color >>> 24) / 255f);
					if (mesh != null)
						gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
				super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
				// While the superclass walked the bones, each one was sampled into the capture;
				// the mesh is then submitted once, with RGBA split from the packed colour.
				if (gpuCapture != null)
					gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
							((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f,
							(color >>> 24) / 255f);
			} finally {
				gpuCapture = previous;
			}
		}

		@Override
		public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
			// Records the bone pose for the GPU mesh and emits no vertices.
			if (gpuCapture != null) {
				gpuCapture.sample(bone, stack);
				return;
			}
			// On the Iris entity-buffer path, outside a glow pass, CubeGeometrySupport may draw
			// the whole bone; false falls through to the default.
			if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
					&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
				return;
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
		}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a three-element array of zeros.
		if (!(raw instanceof TermiteTunnelerSoldierEntity entity))
			return new double[3];
		double scale = 6.0 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// All three axes use 6 × preview scale × entity scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the mask only for the draw and restores the earlier value afterwards, so nested passes
	 * unwind correctly.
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
	public void render(TermiteTunnelerSoldierEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// Captures the inverse of the entry pose and the world origin, which lets a point in
			// pose space be mapped back to the world.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial,
						entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, TermiteTunnelerSoldierEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay,
			int colour) {
		// Markers are drawn on the first pass only, for bones flagged by the debug support, and
		// only while render has set the inverse.
		if (!rerender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A fresh stack copies the current pose, so the bone transforms here leave the real
			// stack untouched.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying by the entry inverse removes the camera-relative part, which leaves the
			// bone pivot as an offset from the entity origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes not visible under the mask are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport may draw the cube itself; otherwise GeckoLib's default cube
		// rendering runs.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
