/*
 * Renders the Tormentor T5 entity through GeckoLib with a tinted colour, a configurable scale,
 * optional GPU mesh capture and glow-mask filtering. It also reports world-space bone frames and
 * model bounds to other code. Drawing runs render, preRender, actuallyRender, renderRecursively,
 * renderCubesOfBone, then renderCube. The instance fields carry per-call state down that chain,
 * and each is saved and restored in try/finally so nested draws see their own values.
 * geckoRendererBones reruns the animation on a fresh PoseStack outside the draw path and walks the
 * bone tree to build those frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorT5Entity;
import net.lanvirel.entity.model.TormentorT5Model;
import net.lanvirel.procedures.TinyTormentorProcedure;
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
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public class TormentorT5Renderer extends GeoEntityRenderer<TormentorT5Entity> implements
		GeckoRendererBoneSource,
		GeckoRendererBoundsSource {
	/**
	 * Non-null only while actuallyRender runs with a selected mesh; while set, renderCubesOfBone
	 * records bone poses instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; it filters cubes in renderCube and turns off the
	 * CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the entity's root pose matrix, set in render only when ground debug drawing is
	 * enabled, so renderRecursively can turn a bone pose back into an entity-relative offset.
	 */
	private Matrix4f geckoGroundDrawInverse;

	private Vec3 geckoGroundDrawOrigin;

	public TormentorT5Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorT5Model());
		// A zero shadow radius means no ground shadow is drawn.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorT5Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// A tint alpha byte below 255 selects the translucent type; for example 0x80FFFFFF >>> 24
		// is 128, which is translucent, while 0xFF... stays on the cutout type.
		if (bodyArgb(animatable) >>> 24 < 255)
			return RenderType.entityTranslucent(getTextureLocation(animatable));
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT5Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
						  int colour) {
		// Both bones are hidden on every pass, so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = (float) TinyTormentorProcedure.execute();
		scaleHeight = scale;
		scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, not on re-renders.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT5Entity entity) {
		// Zero means a dying entity does not tip over.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTick) {
		if (!(raw instanceof TormentorT5Entity entity))
			return Map.of();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// The procedure scale and preview scale are combined; a NaN or infinite result returns an
		// empty map rather than non-finite frames.
		float originalScale = (float) TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		if (!Float.isFinite(originalScale))
			return Map.of();
		stack.scale(originalScale, originalScale, originalScale);
		boolean hasVehicle = entity.isPassenger() && entity.getVehicle() != null;
		float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headRot - bodyRot;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Beyond 50° (2500 = 50²) the body is nudged by 20% of that offset. For
		// example, head 100 and vehicle body 0 give a clamp of 85, a body of 15+17 = 32 and a net
		// head yaw of 68.
		if (hasVehicle && entity.getVehicle() instanceof LivingEntity living) {
			bodyRot = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headRot - bodyRot), -85f, 85f);
			bodyRot = headRot - clamped;
			if (clamped * clamped > 2500f)
				bodyRot += clamped * 0.2f;
			netHeadYaw = headRot - bodyRot;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float sleepEye = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * sleepEye, 0f, -bed.getStepZ() * sleepEye);
			}
		}
		float appliedScale = entity.getScale();
		stack.scale(appliedScale, appliedScale, appliedScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyRot, partialTick, appliedScale);
		float walkSpeed = 0f;
		float walkPos = 0f;
		// Walk values stay zero when riding or dead; babies get triple walk position, and speed is
		// capped at 1.
		if (!hasVehicle && entity.isAlive()) {
			walkSpeed = entity.walkAnimation.speed(partialTick);
			walkPos = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				walkPos *= 3f;
			walkSpeed = Math.min(1f, walkSpeed);
		}
		float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches the motion threshold and walk speed is
		// nonzero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && walkSpeed != 0f;
		AnimationState<TormentorT5Entity> state = new AnimationState<>(entity, walkPos, walkSpeed, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Yaw and pitch are negated before they are handed to the model as entity data.
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(hasVehicle, entity.isBaby(), -netHeadYaw, -pitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Running the animation controllers here poses the bones for this partial tick before the
		// walk reads their transforms.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0f, 0.01f * 1f, 0f);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated world position; each frame position is this origin plus the pose-space
		// offset.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(raw);
		// Builds the set of bones the walk may enter from the requested names; when it is
		// non-null, the walk skips any bone outside it.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				model.topLevelBones(),
				requested,
				GeoBone::getName,
				GeoBone::getChildBones);
		for (GeoBone root : model.topLevelBones()) {
			// The 1024-entry cap is checked across all roots as well as inside the recursion.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
                                          Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// The depth limit of 128 and the size cap bound the recursion.
		if (result.size() >= 1024 || depth > 128)
			return;
		if (selected != null && !selected.contains(bone))
			return;
		// Popping in finally returns the stack to the parent's transform, so each sibling starts
		// from the same matrix even if a child throws.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The bone origin is the transformed zero point. Each axis is a transformed unit
				// point minus that origin, so axes carry rotation and scale but not translation; a
				// bone scale of 2 gives axes of length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot is undone before recursing, so each child's pivot translation starts from
			// this bone's unpivoted matrix.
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
	public void actuallyRender(PoseStack poseStack, TormentorT5Entity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is saved and cleared so a nested call cannot sample into it; finally
		// restores it.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		try {
			// A mesh is only tried on the first pass, when AnimatedWorldMesh is available and a
			// render type exists.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
						model,
						animatable,
						renderType,
						texture,
						bufferSource,
						(colour >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			// The super call walks the bones; with a capture set, renderCubesOfBone samples poses
			// instead of writing vertices.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			if (gpuCapture != null) {
				// After the walk the captured mesh is drawn with colour unpacked from ARGB. For
				// example 0xFF804020 gives r 128/255, g 64/255, b 32/255 and a 1. The cast
				// requires bufferSource to be a MultiBufferSource.BufferSource.
				gpuCapture.submit(
						renderType,
						(MultiBufferSource.BufferSource) bufferSource,
						packedLight,
						packedOverlay,
						((colour >> 16) & 255) / 255.0F,
						((colour >> 8) & 255) / 255.0F,
						(colour & 255) / 255.0F,
						(colour >>> 24) / 255.0F);
			}
		} finally {
			gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The CubeGeometrySupport bone path is used only with Iris entity buffers and no glow
		// mask; if it returns false, the parent draws the cubes.
		if (!AnimatedWorldMesh.usesIrisEntityBuffers()
				|| geckoGlowMask != null
				|| !CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// A non-Tormentor entity gets a zero-filled array of length 3.
		if (!(raw instanceof TormentorT5Entity entity))
			return new double[3];
		double originalScale = TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Model bounds are scaled uniformly by procedure scale × preview scale × entity scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				originalScale * entity.getScale(), originalScale * entity.getScale(), originalScale * entity.getScale());
	}

	/**
	 * The mask is set only for the duration of draw, and the previous value is restored, so nested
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
	public void render(TormentorT5Entity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// With debug drawing on, the root pose is inverted, and the origin is the interpolated
			// position plus the render offset.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTick));
			} else {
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
	public void renderRecursively(PoseStack poseStack, TormentorT5Entity entity, GeoBone bone, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass, when debug fields are set and a marker is
		// wanted for this bone.
		if (!isReRender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// The bone transform is rebuilt on a copy of the current pose, then multiplied by the
			// inverse root to get the bone position relative to the entity root. Adding the origin
			// gives its world position.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse)
					.mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick,
				packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			int colour) {
		// Under a glow mask, cubes the mask marks as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true return means CubeGeometrySupport drew the cube, so the parent must not draw it
		// again.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	public static int bodyArgb(TormentorT5Entity entity) {
		// The body colour is the entity's tint multiplied by the shared draw colour.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT5Entity entity) {
		// The glow colour ignores the entity tint and uses only the shared draw colour.
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorT5Entity animatable, float partialTick, int packedLight) {
		Color original = super.getRenderColor(animatable, partialTick, packedLight);
		int tint = bodyArgb(animatable);
		// -1 is opaque white (0xFFFFFFFF), so multiplying would change nothing and the parent
		// colour is returned as is.
		if (tint == -1)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
