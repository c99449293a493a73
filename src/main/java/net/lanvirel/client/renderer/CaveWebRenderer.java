/*
 * Draws the cave web entity through GeckoLib with a translucent render type, hidden helper bones
 * and an extra preview scale. It can also rerun the entity's animation without drawing, to report
 * world-space frames for named bones and to give the model's default bounds. Cube drawing goes
 * down one of three routes: bones sampled into a GPU mesh capture, whole bones handed to
 * CubeGeometrySupport, or cubes filtered by a glow mask texture. The capture, the glow mask and
 * the ground-debug fields are each set only for one call, then restored in a finally block, so
 * nested or re-entrant calls get back the outer value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.CaveWebEntity;
import net.lanvirel.entity.model.CaveWebModel;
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

public class CaveWebRenderer extends GeoEntityRenderer<CaveWebEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only while geckoGlowPass runs its draw; renderCube then drops cubes that
	 * GlowMaskSupport reports as not visible.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at the start of render, set only when ground debug drawing is
	 * enabled; renderRecursively uses it to express bone positions relative to that starting pose.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;
	public CaveWebRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new CaveWebModel());
		// A zero radius turns off the entity's ground shadow.
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(CaveWebEntity animatable, ResourceLocation texture, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
		// When invisible, the superclass chooses; otherwise the texture argument is ignored and
		// the texture is looked up again for a translucent type.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CaveWebEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
						  int packedOverlay, int colour) {
		// Hiding these bones keeps them out of the drawn model on every pass.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float previewScale = animatable.geckoPreviewScale();
		// Scaling only on the first pass keeps re-render passes from applying the scale a second
		// time.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(CaveWebEntity entityLivingBaseIn) {
		// Zero removes the sideways tilt normally applied while dying.
		return 0.0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof CaveWebEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1.0f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (2500 = 50²) the body turns another fifth toward the head.
		// Example: head 100°, vehicle body 20° gives a clamped 80°, then body 20 + 16 = 36°, and a
		// net head yaw of 64°.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height less 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0f;
		float limbAmount = 0.0f;
		// Limb motion is read only when not riding and alive. A baby's swing is tripled, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			limbAmount = Math.min(1.0f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the average of |vx| and |vz| reaches the motion threshold and the limbs
		// have a non-zero swing amount.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= getMotionAnimThreshold(entity) && (limbAmount != 0);
		AnimationState<CaveWebEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// The extra state data is added before handleAnimations, so the controllers can read it.
		// The animation poses written onto the baked model's bones are what the walk below reads.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// This lift is applied before any frame is taken, so every recorded position includes it.
		stack.translate(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The pose stack holds only entity-local transforms, so each frame is offset by this
		// interpolated world position.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// When selected is non-null, the walk skips any bone outside it, together with that bone's
		// whole subtree.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// At most 1024 entries are collected in total, counting the model frame.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Stops at the 1024-entry cap, at a depth over 128, or on an unselected bone. The push and pop
	 * pair in the finally block leaves the stack unchanged for siblings, even if a step throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		stack.pushPose();
		try {
			// This is the same transform order GeckoLib uses when drawing a bone, so the recorded
			// frame matches the drawn bone.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The frame origin is the transformed local origin p, and each axis is a
				// transformed unit point minus p, so the axes carry rotation and scale. With a
				// bone scale of 2, the x axis has length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, as GeckoLib does, so children
			// inherit the parent transform without it.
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
	public void actuallyRender(PoseStack poseStack, CaveWebEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
								float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is saved and cleared, so a nested call never samples into it; it is
		// restored in the finally block.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				// Alpha comes from the top byte of the colour, so 0x80FFFFFF gives 128/255 ≈
				// 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// Submitted after super has visited every bone, so the mesh holds all samples. The
			// channels unpack as, for 0xFF336699: r 0.2, g 0.4, b 0.6, a 1.0.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 255) / 255.0f, ((colour >> 8) & 255) / 255.0f, (colour & 255) / 255.0f,
						(colour >>> 24) / 255.0f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and no glow pass active, CubeGeometrySupport may draw the whole
		// bone. If it returns false, drawing falls through to the per-cube path.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// An entity of another type gets a zero vector of three.
		if (!(raw instanceof CaveWebEntity entity))
			return new double[3];
		double scale = 1.000000 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Every axis uses the same factor, the preview scale times the entity's own scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the mask only while draw runs and restores the previous mask even if draw throws, so
	 * nested passes unwind correctly.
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
	public void render(CaveWebEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// The inverse of the starting pose and the interpolated position plus render offset
			// let renderRecursively turn bone poses back into world coordinates.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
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
	public void renderRecursively(PoseStack poseStack, CaveWebEntity animatable, GeoBone bone,
								   net.minecraft.client.renderer.RenderType renderType,
								   MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
								   float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are computed only on the first pass, and only for bones that
		// AnimationGroundSupport asks for.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The saved inverse times the bone's full pose gives the bone pivot relative to the
			// starting pose; adding the saved origin gives the world point passed to the debug
			// drawer.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight,
						   int packedOverlay, int colour) {
		// During a glow pass, hidden cubes are skipped. Otherwise CubeGeometrySupport may draw the
		// cube, and GeckoLib's default runs only if it returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

}
