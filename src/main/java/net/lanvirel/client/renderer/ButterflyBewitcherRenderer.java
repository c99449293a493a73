/*
 * Draws the butterfly bewitcher entity through GeckoLib. It also gives other code per-bone world
 * frames and default bounds without drawing anything. A draw passes through render, preRender and
 * actuallyRender, then renderRecursively, renderCubesOfBone and renderCube. Per-draw state lives
 * in instance fields: the GPU capture, the glow mask, and the ground-debug matrix and origin. Each
 * entry point saves these fields and restores them in a finally block, so nested calls see their
 * own values. geckoRendererBones re-runs the animation for one partial tick on a fresh pose stack
 * and walks the bone tree to collect frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.lanvirel.entity.model.ButterflyBewitcherModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class ButterflyBewitcherRenderer extends GeoEntityRenderer<ButterflyBewitcherEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Set only inside actuallyRender when AnimatedWorldMesh.select returns a mesh; while it is
	 * non-null, renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; while set, renderCube drops cubes that GlowMaskSupport
	 * reports as not visible for this texture.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, kept only while ground debug drawing is enabled, so
	 * renderRecursively can turn bone poses back into offsets from the entity.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, the world point that those offsets are
	 * added to.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public ButterflyBewitcherRenderer(EntityRendererProvider.Context context) {
		super(context, new ButterflyBewitcherModel());
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(ButterflyBewitcherEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass choice; otherwise a cutout no-cull type draws
		// both sides of each face and discards cut-out texels.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, ButterflyBewitcherEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pass so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass; skipping it on re-renders keeps the
		// factor from being applied twice.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ButterflyBewitcherEntity animatable) {
		// Zero keeps the body upright while dying.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map.
		if (!(rawEntity instanceof ButterflyBewitcherEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		var stack = new com.mojang.blaze3d.vertex.PoseStack();
		var visualScale = 1.0F * entity.geckoPreviewScale();
		// A NaN or infinite preview scale yields no frames rather than non-finite positions.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float entityYRot = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYRot = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYRot - entityYRot;
		// When the vehicle is a living entity, body yaw follows the vehicle and the head offset is
		// clamped to ±85 degrees; past 50 degrees (50² = 2500) the body turns a further 20%. With
		// head 100 and vehicle 0, clamped is 85 and body yaw is 15 + 17 = 32, leaving netHeadYaw
		// 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
			entityYRot = net.minecraft.util.Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYRot - entityYRot), -85F, 85.0F);
			entityYRot = headYRot - clamped;
			if (clamped * clamped > 2500.0F)
				entityYRot += clamped * 0.2F;
			netHeadYaw = headYRot - entityYRot;
		}
		// A sleeping body is shifted against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-direction.getStepX() * offset, 0.0F, -direction.getStepZ() * offset);
			}
		}
		float scale = entity.getScale();
		stack.scale(scale, scale, scale);
		applyRotations(entity, stack, entity.tickCount + partialTick, entityYRot, partialTick, scale);
		// Limb values stay zero when sitting or dead; babies swing three times faster, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Movement counts only if the mean of |vx| and |vz| reaches the threshold and limbs are
		// moving; vx 0.1 and vz 0.05 give 0.075.
		float motionThreshold = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0 ? limbAmount : 0;
		var animationState = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, motionThreshold != 0);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Extra state data must be set before handleAnimations so the controllers can read it when
		// they pose the baked model's bones.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState, partialTick);
		// Lifts every frame 0.01 blocks before the walk.
		stack.translate(0.0F, 0.01F, 0.0F);
		var result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
		// Frames are this interpolated world position plus the pose-stack offsets.
		var origin = new Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The whole-model frame goes in first, under MODEL_FRAME, and only when all its values are
		// finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (var bone : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries, the model frame included.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, bone, origin, result, 0, requested, selected);
		}
		// The returned map is unmodifiable, and its iteration order is not the walk order.
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that stops past depth 128 or at 1024 entries; when selected is non-null,
	 * bones outside it are skipped along with their whole subtree.
	 */
	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack stack, GeoBone bone, Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses when drawing a bone, so the frame sits where the
			// bone is drawn.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				var m = stack.last().pose();
				// Axes are transformed unit points minus the transformed origin, so they keep bone
				// scale; a bone scaled 2 on X gets an X axis of length 2.
				var p = m.transformPosition(new org.joml.Vector3f());
				var x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				var y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				var z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot offset before visiting children lets each child build on the
			// parent transform without the pivot offset.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally restores the stack depth even on an early return or an exception.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack stack, ButterflyBewitcherEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is stashed and the field cleared, so a nested call without a mesh
		// falls through to normal cube drawing.
		var previous = gpuCapture;
		gpuCapture = null;
		try {
			// Alpha comes from the top byte; 0x80FFFFFF gives 128/255 ≈ 0.502.
			if (!reRender && AnimatedWorldMesh.available()) {
				if (type != null) {
					ResourceLocation texture = getTextureLocation(entity);
					var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
					if (mesh != null)
						gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submission happens after super so every bone has been sampled first; 0xFF336699
			// yields red 0.2, green 0.4, blue 0.6 and alpha 1.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(com.mojang.blaze3d.vertex.PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// Sampling replaces vertex output entirely for this bone.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The whole-bone geometry path is tried only outside a glow pass and when
		// AnimatedWorldMesh.usesIrisEntityBuffers() is true; a true result means the bone is done.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Bounds are scaled uniformly by preview scale times entity scale; any other entity gets
		// three zeros.
		if (raw instanceof ButterflyBewitcherEntity entity) {
			double scale = 1.0 * entity.geckoPreviewScale();
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Sets the glow mask for the duration of draw and restores the previous mask even if draw
	 * throws, so the innermost of nested passes wins.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void render(ButterflyBewitcherEntity entity, float yaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		var beforeInverse = geckoGroundDrawInverse;
		var beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inverting so the live pose stack is left unchanged.
				geckoGroundDrawInverse = new org.joml.Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(com.mojang.blaze3d.vertex.PoseStack poseStack, ButterflyBewitcherEntity animatable, GeoBone bone, RenderType type, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass and only for bones that debugDrawMarker
		// selects.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// A fresh stack seeded with the current pose keeps these bone transforms out of
			// GeckoLib's own stack.
			var stack = new com.mojang.blaze3d.vertex.PoseStack();
			stack.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// The entry-pose inverse times the bone pose gives the bone pivot relative to render
			// entry; adding the origin gives its world position.
			var point = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(stack.last().pose()).transformPosition(new org.joml.Vector3f());
			var actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, type, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(com.mojang.blaze3d.vertex.PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// In a glow pass, cubes outside the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport has already drawn the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
