package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.TormentorShieldEntity;
import net.lanvirel.entity.model.TormentorShieldModel;
import net.lanvirel.procedures.TormentorShieldEntityVisualScaleProcedure;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * GeckoLib renderer for the shield entity that also implements the bone-frame and bounds source
 * interfaces. During a render call it temporarily sets fields (GPU capture, glow mask,
 * ground-debug matrix) that the per-bone and per-cube overrides read, and restores them when the
 * call ends.
 */
public class TormentorShieldRenderer extends GeoEntityRenderer<TormentorShieldEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only while actuallyRender runs with a selected mesh; while set, renderCubesOfBone
	 * samples bones into it instead of emitting cube vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * Non-null only inside geckoGlowPass; renderCube then drops cubes that GlowMaskSupport.visible
	 * rejects, and renderCubesOfBone skips the CubeGeometrySupport.renderBone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, set only when ground debug drawing is enabled; with the
	 * origin below it maps a bone pose back to a world position.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public TormentorShieldRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorShieldModel());
		// A zero radius means the renderer casts no shadow.
		this.shadowRadius = 0f;
	}
	@Override
	public RenderType getRenderType(TormentorShieldEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type. Otherwise the texture comes from
		// getTextureLocation, not from the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorShieldEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {

		// ifPresent lets models that lack these helper bones render unchanged; the bones that are
		// present are hidden on every frame.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = (float) TormentorShieldEntityVisualScaleProcedure.execute(animatable);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Only the primary pass applies the preview scale; re-render passes skip it.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}
	@Override
	protected float getDeathMaxRotation(TormentorShieldEntity entityLivingBaseIn) {
		// A zero maximum turns the death roll in applyRotations into a zero-degree rotation.
		return 0;
	}
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorShieldEntity entity))
			return Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		float visualScale = (float) TormentorShieldEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		poseStack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Worked example: head yaw 100 and vehicle body yaw 0 wrap to 100, which clamps to 85, so
		// bodyYaw becomes 15. Because 85 squared is 7225, which is over 2500, 17 is added to give
		// 32, and netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		poseStack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limb animation runs only when the entity is alive and not riding. A baby's swing is
		// tripled and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Example: velocity x 0.02 and z 0 average to 0.01; that counts as moving only if it
		// reaches the threshold and limbAmount is non-zero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
		software.bernie.geckolib.animation.AnimationState<TormentorShieldEntity> animationState = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		animationState.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		animationState.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		animationState.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
		// handleAnimations poses the baked model's bones, and the walk below reads those bones, so
		// this call must come first.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTick);
		poseStack.translate(0, 0.01f, 0);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Bone offsets from the pose are relative to this interpolated entity position and are
		// added to it.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null requested set records every visited bone; a null selected set visits every bone.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}
	/**
	 * Depth-first bone walk that applies GeckoLib's bone transforms in rendering order. Entries
	 * stop at 1024 and recursion stops below depth 128.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth,
			java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		poseStack.pushPose();
		// The try/finally keeps push and pop balanced even if a bone transform throws.
		try {
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(poseStack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f matrix = poseStack.last().pose();
				// transformPosition includes translation, so subtracting p from each transformed
				// unit point leaves only the linear part. The axes therefore carry the accumulated
				// scale: at scale 2 each axis has length 2.
				org.joml.Vector3f p = matrix.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = matrix.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = matrix.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = matrix.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The frame is recorded at the pivot; moving back off the pivot before the children
			// matches GeckoLib's own recursion.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones())
				geckoRendererWalk(poseStack, child, origin, result, depth + 1, requested, selected);
		} finally {
			poseStack.popPose();
		}
	}
	@Override
	public void actuallyRender(PoseStack poseStack, TormentorShieldEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Saving and restoring the previous capture keeps nested calls from leaking or clearing an
		// outer capture.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				// Alpha is the top byte, so colour 0x80FFFFFF gives 128/255, about 0.5.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			if (gpuCapture != null) {
				// Requires bufferSource to be a BufferSource whenever a capture is active.
				// Example: colour 0xFF336699 splits into r 0.2, g 0.4, b 0.6, a 1.0.
				gpuCapture.submit(renderType,
						(MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 255) / 255F, ((colour >> 8) & 255) / 255F, (colour & 255) / 255F, (colour >>> 24) / 255F);
			}
		} finally {
			gpuCapture = previous;
		}
	}
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// The empty branch means CubeGeometrySupport drew the bone itself; that path is used only
		// with Iris entity buffers and no glow mask active.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
		} else if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour)) {
		} else {
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
		}
	}
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof TormentorShieldEntity entity))
			return new double[3];
		double scale = TormentorShieldEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}
	/**
	 * The mask holds only while draw runs, and finally restores the outer value so glow passes can
	 * nest.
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
	public void render(TormentorShieldEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// When debug drawing is off, both fields are cleared so this render does not inherit
			// an outer render's values.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				// The origin includes the render offset, so it matches where the pose at this
				// point was built.
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTick));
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
	public void renderRecursively(PoseStack poseStack, TormentorShieldEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Debug markers are drawn only on the primary pass. They transform a copy of the pose, so
		// the real pose stack is left untouched.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying by the inverse entry pose gives the bone position relative to the render
			// origin, independent of the camera.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}
	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes outside the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true return means the custom geometry was drawn, and GeckoLib's default cube output is
		// skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
