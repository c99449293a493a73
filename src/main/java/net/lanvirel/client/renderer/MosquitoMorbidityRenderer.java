/*
 * A GeckoLib renderer for the mosquito entity: it draws the model translucent at 0.9 scale and
 * also gives other code per-bone world-space frames and default bounds. geckoRendererBones runs
 * the animation pipeline again on a fresh PoseStack and walks the bone tree, recording an origin
 * and axis vectors for each bone. During drawing, three pieces of instance state are set for the
 * length of one call and restored in finally blocks, so nested calls leave the outer value intact:
 * the GPU capture, the glow mask, and the ground-debug inverse and origin. renderCubesOfBone and
 * renderCube read that state before falling back to GeckoLib's own drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.MosquitoMorbidityEntity;
import net.lanvirel.entity.model.MosquitoMorbidityModel;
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

public class MosquitoMorbidityRenderer extends GeoEntityRenderer<MosquitoMorbidityEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a first-pass actuallyRender for which a mesh was selected; while it is
	 * set, renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * Set only by geckoGlowPass; when non-null, renderCube drops cubes the mask hides and
	 * renderCubesOfBone skips the Iris bone path.
	 */
	private ResourceLocation geckoGlowMask;

	/**
	 * Inverse of the pose at render entry; it and the origin below are null unless ground debug
	 * drawing is on for the entity being rendered.
	 */
	private Matrix4f geckoGroundDrawInverse;

	/**
	 * Interpolated world position plus render offset, paired with the inverse above to place bone
	 * markers in world coordinates.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public MosquitoMorbidityRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new MosquitoMorbidityModel());
		this.shadowRadius = 0.2f;
	}

	@Override
	public RenderType getRenderType(MosquitoMorbidityEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTicks) {
		// Invisible entities keep GeckoLib's default type; otherwise the translucent type uses the
		// entity's own texture, not the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTicks);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, MosquitoMorbidityEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden so they are never drawn.
		model.getBone("hitbox").ifPresent(b -> b.setHidden(true));
		model.getBone("tag_name").ifPresent(b -> b.setHidden(true));
		float s = 0.9f;
		// super.preRender reads these fields to scale the model.
		this.scaleHeight = s;
		this.scaleWidth = s;

		float geckoPreviewScale = animatable.geckoPreviewScale();
		// The preview scale is skipped on re-render passes, so only the main pass adds it.
		if (!isReRender && geckoPreviewScale != 1.0F) {
			poseStack.scale(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		}

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(MosquitoMorbidityEntity entityLivingBaseIn) {
		// Zero disables the sideways tip GeckoLib applies while the entity dies.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types have no frames.
		if (!(rawEntity instanceof MosquitoMorbidityEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Uses the same 0.9 times preview scale as drawing; a non-finite scale gives an empty map
		// instead of NaN frames.
		float visualScale = 0.9F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger()
				&& entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, the body follows the vehicle and the head stays within 85
		// degrees of it; past 50 degrees (2500 is 50 squared) the body turns 20 percent further.
		// Example: head 100 and vehicle 0 give clamped 85, body 15 + 17 = 32, and netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against its bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * eyeHeight, 0.0F, -bed.getStepZ() * eyeHeight);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero when sitting or dead; babies swing three times faster, and the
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
		// Moving needs an average horizontal speed at or above the threshold and a nonzero limb
		// amount.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<MosquitoMorbidityEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Yaw and pitch are negated when stored in the model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Animating here poses the bones so the walk below reads the current frame.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are built relative to the stack and then offset by this interpolated world
		// position.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones on the path to a requested name are walked; the map is capped at 1024
		// entries.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones())
			if (result.size() < 1024)
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		// Map.copyOf gives an unmodifiable map whose iteration order is not kept from the
		// LinkedHashMap.
		return Map.copyOf(result);
	}

	/**
	 * Recursion stops at 1024 results, at depth beyond 128, or at a bone outside the selected set;
	 * a null set allows every bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Push and pop in try/finally keep the shared stack balanced for sibling bones even if a
		// transform throws.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null request records every bone visited.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Transforming the origin and the unit axes and then subtracting the origin gives
				// axis vectors that include bone scale; a bone scaled by 0.5 yields an x axis of
				// length 0.5.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is removed before the children, which then inherit this bone's
			// transform through the stack.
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
	public void actuallyRender(PoseStack poseStack, MosquitoMorbidityEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is saved and cleared so a nested render never samples into it.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
						model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(
							mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
					isReRender, partialTick, packedLight, packedOverlay, colour);
			// super.actuallyRender has now fed every bone to the capture, which is submitted once
			// with the colour unpacked as RGBA.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 255) / 255.0F, ((colour >> 8) & 255) / 255.0F,
						(colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
			int packedLight, int packedOverlay, int colour) {
		// With a capture active, the bone is sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The Iris path applies only outside glow passes and falls through when renderBone returns
		// false.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Model bounds are scaled uniformly by 0.9 times preview scale times entity scale; preview
		// 1 and scale 2 give 1.8. Other entities get three zeros.
		if (raw instanceof MosquitoMorbidityEntity entity) {
			double scale = 0.9 * entity.geckoPreviewScale();
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/** Scopes {@link #geckoGlowMask} around one draw so
	{@link #renderCube} skips cubes the mask does not show. */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			// Restoring the previous mask even if draw throws keeps nested passes unwinding
			// correctly.
			geckoGlowMask = before;
		}
	}

	@Override
	public void render(MosquitoMorbidityEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the entry pose lets renderRecursively map later bone poses back into
				// space relative to the entity.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTicks, entity.xOld, entity.getX()),
						Mth.lerp(partialTicks, entity.yOld, entity.getY()),
						Mth.lerp(partialTicks, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTicks));
			} else {
				// Clearing both fields makes renderRecursively skip its markers for this entity.
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, MosquitoMorbidityEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass, with debug on, and for bones
		// AnimationGroundSupport asks for.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// A separate stack seeded with the current pose applies the bone transform without
			// disturbing the real stack.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry pose times bone pose gives the bone pivot relative to the entity,
			// which is then added to the world origin.
			org.joml.Vector3f point = new Matrix4f(geckoGroundDrawInverse)
					.mul(diagnostic.last().pose())
					.transformPosition(new org.joml.Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// In a glow pass, cubes the mask does not show are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport returns true when it has drawn the cube itself.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
