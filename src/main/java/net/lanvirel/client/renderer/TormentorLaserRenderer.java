/*
 * Draws the tormentor laser entity through GeckoLib and also gives other code its bone positions
 * and size without drawing anything. Before each draw, two helper bones are hidden and the
 * entity's preview scale is applied. When an animated world mesh is available, the first drawing
 * pass records each bone's pose into a capture and submits that capture once, instead of writing
 * vertices. The glow mask, the capture and the ground-debug matrix are per-draw fields. Each is
 * set inside a try block and restored in finally, so nested calls get the outer values back.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.TormentorLaserEntity;
import net.lanvirel.entity.model.TormentorLaserModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class TormentorLaserRenderer extends GeoEntityRenderer<TormentorLaserEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Set only during a first-pass actuallyRender. While it is non-null, renderCubesOfBone records
	 * bones into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass. It makes renderCube drop cubes that are not visible for
	 * this mask and stops renderCubesOfBone from taking the whole-bone geometry path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix when render starts. It and the origin below are set only when
	 * ground debug drawing is on for the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public TormentorLaserRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorLaserModel());
		this.shadowRadius = 0.5f;
	}

	@Override
	public RenderType getRenderType(TormentorLaserEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type. All others draw with cutout and no
		// back-face culling, using the texture looked up again from the entity.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}

		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorLaserEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Both helper bones are hidden on every pass, re-renders included, so they are not drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
	    model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, and a scale of exactly 1 skips the
		// call.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	// Replays the render-time transforms off-screen to collect world-space frames of the requested bones.
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof TormentorLaserEntity entity))
			return Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
		float visualScale = entity.geckoPreviewScale();
		// A NaN or infinite preview scale returns an empty map rather than building frames from
		// bad numbers.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, body yaw follows the vehicle and the head stays within 85
		// degrees of it. Past 50 degrees (2500 is 50 squared) the body turns a further fifth of
		// the gap. Example: head 100 and vehicle 0 give clamped 85 and body 15, then 85² > 2500 so
		// body becomes 32 and net head yaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is moved opposite its bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		// The native scale is applied on top of the preview scale, so the total is their product,
		// the same as in geckoRendererDefaultBounds.
		float nativeScale = entity.getScale();

		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb motion counts only when the entity is alive and not sitting. Babies swing three
		// times as fast, and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches the threshold and there is some limb
		// motion. Example: vx 0.1 and vz 0.05 give 0.075.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		// The animation state is built the way a real render builds it. handleAnimations then
		// poses the baked model's bones, so the walk below reads this frame's pose.
		software.bernie.geckolib.animation.AnimationState<TormentorLaserEntity> state = new software.bernie.geckolib.animation.AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		// The linked map keeps insertion order: the model frame comes first, then bones in
		// depth-first order.
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// The stack holds offsets from the entity, so the interpolated position turns them into
		// world coordinates.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null request records every bone reached. The selected set limits which bones the walk
		// may enter, and a bone outside it is skipped along with its whole subtree.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName,
				software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries, whether counted here or inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The result is handed back as an immutable copy.
		return java.util.Map.copyOf(result);
	}

	/**
	 * Walks depth first and applies the same four RenderUtil steps GeckoLib uses for a bone. Each
	 * recorded bone gets a frame made of its transformed origin and axes. The stack moves away
	 * from the pivot before the children are walked, so they inherit this bone's transform.
	 */
	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack stack,
										  software.bernie.geckolib.cache.object.GeoBone bone,
										  net.minecraft.world.phys.Vec3 origin,
										  java.util.Map<String, GeckoRendererBoneFrame> result,
										  int depth,
										  java.util.Set<String> requested,
										  java.util.Set<?> selected) {
		// The walk stops at 1024 entries or below depth 128, and it skips bones outside a non-null
		// selected set.
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				// Each axis is the image of a unit point minus the image of the origin. The axes
				// keep the bone's scale: a bone scaled by 2 gets an x axis of length 2.
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with any non-finite part are left out.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// The early return inside the loop also passes through here, so every push has a
			// matching pop.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorLaserEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved so a nested render restores it when it finishes.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capturing happens only on the first pass, when a mesh system is available and there
			// is a render type. Alpha comes from the top byte of the colour.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null) {
				// The parent has already sampled every bone into the capture. Buffers must be a
				// BufferSource or the cast throws. Colour is unpacked as ARGB: 0x80FF0000 gives r
				// 1, g 0, b 0 and a 128/255, about 0.502.
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers,
					light, overlay, (color >> 16 & 0xFF) / 255F,
					(color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While capturing, the bone's current pose is recorded and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The whole-bone path is skipped during a glow pass, so renderCube can apply the mask cube
		// by cube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Any other entity type gets bounds of three zeros.
		if (!(raw instanceof TormentorLaserEntity entity))
			return new double[3];
		double scale = entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		double[] bounds = ModelBoundsSupport.model(model);
		// Bounds are scaled by preview scale times native scale, the same product the bone frames
		// use.
		double previewScale = scale * entity.getScale();
		return ModelBoundsSupport.scaled(bounds, previewScale, previewScale, previewScale);
	}

	/**
	 * Runs draw with the mask set and restores the previous mask even if draw throws, so glow
	 * passes can nest.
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
	public void render(TormentorLaserEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose matrix is copied before it is inverted so the live stack is left
				// unchanged.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
					Mth.lerp(partial, entity.xOld, entity.getX()),
					Mth.lerp(partial, entity.yOld, entity.getY()),
					Mth.lerp(partial, entity.zOld, entity.getZ())
				).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, TormentorLaserEntity entity, software.bernie.geckolib.cache.object.GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// On first passes only, the bone transform is rebuilt on a separate stack so the real
		// stack stays untouched. Multiplying by the entry inverse gives the pivot relative to the
		// entity, and adding the origin gives its world position.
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
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// In a glow pass, cubes the mask reports as not visible are dropped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means the support class has already drawn the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
