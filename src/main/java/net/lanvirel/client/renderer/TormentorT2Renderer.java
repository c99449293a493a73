/*
 * Renders TormentorT2Entity through GeckoLib and also rebuilds its animated pose off-screen, so
 * that per-bone world frames and scaled model bounds can be read by other client code. Drawing
 * runs render, then preRender and actuallyRender; bone and cube hooks then either draw, sample
 * into a GPU mesh capture, filter cubes for a glow pass or place debug ground markers. Per-frame
 * state lives in four fields that are set for the length of one call and restored in finally
 * blocks, so nested calls see the earlier value again. Body and glow colours come from EntityTint.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorT2Entity;
import net.lanvirel.entity.model.TormentorT2Model;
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

public class TormentorT2Renderer extends GeoEntityRenderer<TormentorT2Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a primary-pass actuallyRender for which AnimatedWorldMesh picked a
	 * mesh; while set, renderCubesOfBone samples bones into it instead of drawing them.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the length of geckoGlowPass; while non-null, renderCube drops cubes the mask
	 * hides and the Iris whole-bone path is bypassed.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at the start of render, used to map bone positions back to
	 * entity-relative space for debug markers; null when debug drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated world position plus render offset, paired with geckoGroundDrawInverse to turn
	 * marker positions into world coordinates.
	 */
	private Vec3 geckoGroundDrawOrigin;
	public TormentorT2Renderer(EntityRendererProvider.Context context) {
		super(context, new TormentorT2Model());
		this.shadowRadius = 0;
	}

	@Override
	public RenderType getRenderType(TormentorT2Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// The top byte of the combined tint is its alpha, so a tint such as 0x80FFFFFF gives 128
		// and needs blending; fully opaque tints use the cutout type.
		if ((bodyArgb(animatable) >>> 24) < 255)
			return RenderType.entityTranslucent(getTextureLocation(animatable));
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT2Entity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden every frame so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same global scale is multiplied in by hand in geckoRendererBones and
		// geckoRendererDefaultBounds, which keeps exported frames in line with what is drawn.
		float scale = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scale multiplies into the incoming pose only on the primary pass; a value of 1
		// leaves the stack as it is.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT2Entity entityLivingBaseIn) {
		// A zero maximum stops the dying body from tipping over.
		return 0;
	}

	/**
	 * Replays the render transform on a fresh identity PoseStack: scale, sleeping offset, body
	 * rotation, then animation so bones hold this frame's transforms. It then walks the bone tree,
	 * recording frames relative to the interpolated entity position. The result is immutable and
	 * holds at most 1024 entries.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorT2Entity entity))
			return Map.of();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack pose = new PoseStack();
		double ax = entity.getX();
		double ay = entity.getY();
		double az = entity.getZ();
		float rawScale = (float) TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		// A NaN or infinite scale would poison every frame, so nothing is returned.
		if (!Float.isFinite(rawScale))
			return Map.of();
		pose.scale(rawScale, rawScale, rawScale);
		boolean riding = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body follows the vehicle and the head offset is clamped to ±85°,
		// with a further 20% turn past 50° (2500 = 50²). Example: head 120, vehicle 0 gives clamp
		// 85, body 35, then 35 + 17 = 52, net head yaw 68.
		if (riding && entity.getVehicle() instanceof LivingEntity living) {
			bodyYaw = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// Sleeping entities shift along the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float eye = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				pose.translate(-direction.getStepX() * eye, 0, -direction.getStepZ() * eye);
			}
		}
		float scale = entity.getScale();
		pose.scale(scale, scale, scale);
		applyRotations(entity, pose, entity.tickCount + partialTick, bodyYaw, partialTick, scale);
		float limbSwing = 0;
		float limbSwingAmount = 0;
		// Limb swing stays zero when riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!riding && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3;
			limbSwingAmount = Math.min(1, limbSwingAmount);
		}
		float xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 movement = entity.getDeltaMovement();
		// Horizontal speed is the mean of |x| and |z|, e.g. (0.1 + 0.3) / 2 = 0.2; the entity
		// counts as moving only if that reaches the threshold and the limb swing amount is
		// non-zero.
		double horizontalSpeed = (float) (Math.abs(movement.x) + Math.abs(movement.z)) / 2;
		boolean isMoving = horizontalSpeed >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<TormentorT2Entity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated.
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(riding, entity.isBaby(), -netHeadYaw, -xRot));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState, partialTick);
		// The 0.01 upward nudge comes after animation and before the walk, so every recorded frame
		// includes it.
		pose.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		Vec3 rendererOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, ax), Mth.lerp(partialTick, entity.yOld, ay), Mth.lerp(partialTick, entity.zOld, az));
		// The model frame is kept under its own key only when all its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(pose, rendererOrigin);
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// requested limits which bone names are recorded, while selected limits which bones are
		// entered at all; a bone outside selected is skipped together with its whole subtree.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : model.topLevelBones()) {
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(pose, root, rendererOrigin, frames, 0, requested, selected);
		}
		return Map.copyOf(frames);
	}

	/**
	 * Push and pop sit in try/finally, so the shared stack stays balanced even if a transform
	 * throws. Recursion stops past depth 128 or at 1024 frames. A frame's origin is the
	 * transformed zero point, and each axis is a transformed unit vector minus that point, so axes
	 * carry rotation and scale: a bone scaled by 2 yields axes of length 2.
	 */
	private static void geckoRendererWalk(PoseStack pose, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requested, Set<?> selected) {
		if (frames.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		pose.pushPose();
		try {
			RenderUtil.translateMatrixToBone(pose, bone);
			RenderUtil.translateToPivotPoint(pose, bone);
			RenderUtil.rotateMatrixAroundBone(pose, bone);
			RenderUtil.scaleMatrixForBone(pose, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = pose.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, so they start from this bone's space
			// without its pivot.
			RenderUtil.translateAwayFromPivotPoint(pose, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(pose, child, origin, frames, depth + 1, requested, selected);
			}
		} finally {
			pose.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorT2Entity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The previous capture is kept and cleared, so a nested render neither samples into nor
		// submits the outer mesh.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				// The alpha byte becomes a 0–1 visibility, e.g. 0x80 gives about 0.5.
				float visibility = (colour >>> 24) / 255.0F;
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, visibility);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// super has walked every bone by now, sampling into the capture. The colour channels
			// are unpacked to floats, e.g. 0xFF8040C0 gives r 0.502, g 0.251, b 0.753, a 1. The
			// cast requires bufferSource to be a BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource)bufferSource, packedLight, packedOverlay, (colour >> 16 & 255) / 255.0F, (colour >> 8 & 255) / 255.0F, (colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// While capturing a GPU mesh, bones are only sampled instead of drawn
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and no glow pass, CubeGeometrySupport may draw the whole bone;
		// true means it did.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// A non-matching entity gets zero bounds.
		if (!(rawEntity instanceof TormentorT2Entity entity))
			return new double[3];
		double rawScale = TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// One combined factor scales all three axes, with no rotation applied.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), rawScale * entity.getScale(), rawScale * entity.getScale(), rawScale * entity.getScale());
	}

	/**
	 * Runs draw with the mask set and restores the earlier mask even on exception, so glow passes
	 * can nest.
	 */
	public void geckoGlowPass(ResourceLocation glowTextureLocation, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = glowTextureLocation;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(TormentorT2Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// A copy of the pose matrix is inverted, leaving the live stack untouched.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else {
				// Cleared so that a nested render of another entity does not reuse stale matrices.
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, TormentorT2Entity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		if (!isReRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// The bone transform is rebuilt on a separate stack so the real one is not disturbed;
			// multiplying by the stored inverse gives the bone's offset from where this render
			// began.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f local = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(local.x, local.y, local.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes hidden by the mask are not drawn.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// Custom cube geometry is tried first; true means it already drew the cube.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	public static int bodyArgb(TormentorT2Entity entity) {
		// The entity tint is multiplied by the shared draw colour.
		return net.lanvirel.client.renderer.EntityTint.multiply(entity.tintArgb(), net.lanvirel.client.renderer.EntityTint.draw);
	}
	public static int glowArgb(TormentorT2Entity entity) {
		// The glow colour ignores the entity's own tint.
		return net.lanvirel.client.renderer.EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorT2Entity entity, float partialTick, int packedLight) {
		Color original = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// A pure white tint leaves the colour unchanged, so the original is returned without a new
		// Color.
		if (tint == 0xFFFFFFFF) return original;
		int result = net.lanvirel.client.renderer.EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
