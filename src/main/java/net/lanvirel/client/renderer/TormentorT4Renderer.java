/*
 * Draws this GeckoLib entity and, without drawing, also supplies per-bone world-space frames and
 * default bounds to other code. A frame passes through render, which may store a ground-debug
 * inverse matrix and origin, then preRender, which hides helper bones and sets scale, then
 * actuallyRender. actuallyRender may route bones into an animated GPU mesh capture instead of
 * emitting vertices, and the per-bone and per-cube hooks honour that capture, a glow mask and
 * custom cube geometry. The instance fields are set only for the length of a call and restored in
 * finally blocks, so nested calls leave the outer values intact. geckoRendererBones replays the
 * rotations and animation handling on a fresh PoseStack to compute the frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorT4Entity;
import net.lanvirel.entity.model.TormentorT4Model;
import net.lanvirel.procedures.TinyTormentorProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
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

public class TormentorT4Renderer extends GeoEntityRenderer<TormentorT4Entity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call that selected a mesh; while it is set,
	 * renderCubesOfBone samples bones into it rather than drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Texture of the glow pass run by geckoGlowPass, or null outside one; when set, renderCube
	 * drops cubes the mask hides and the Iris per-bone path is skipped.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, set only while ground debug drawing is enabled;
	 * renderRecursively uses it to turn a bone pose into an offset from the render origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with the inverse above to give world
	 * points.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public TormentorT4Renderer(EntityRendererProvider.Context context) {
		super(context, new TormentorT4Model());
		// A zero radius means no shadow is drawn.
		this.shadowRadius = 0F;
	}

	@Override
	public RenderType getRenderType(TormentorT4Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Any alpha below 255 selects translucency, e.g. a body tint of 0x80FFFFFF has alpha 128;
		// opaque tints use cutout without culling.
		if (bodyArgb(animatable) >>> 24 < 255)
			return RenderType.entityTranslucent(this.getTextureLocation(animatable));
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT4Entity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The procedure's value drives GeckoLib's height and width scale. The preview scale is
		// applied only on the first pass, so re-renders do not compound it.
		float scale = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		if (!isReRender && previewScale != 1F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT4Entity animatable) {
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof TormentorT4Entity entity))
			return Map.of();
		var sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		var stack = new PoseStack();
		float visualScale = (float) TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		// A NaN or infinite scale returns early, before any matrix or frame is built from it.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (2500 = 50²) the body turns a further 20% toward the head.
		// Example: head 100, vehicle body 20 gives offset 80, body 20 + 16 = 36, net head yaw 64.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingVehicle) {
			bodyYaw = Mth.rotLerp(partialTick, livingVehicle.yBodyRotO, livingVehicle.yBodyRot);
			float clampedYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500F)
				bodyYaw += clampedYaw * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			var direction = entity.getBedOrientation();
			if (direction != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-direction.getStepX() * eyeHeight, 0F, -direction.getStepZ() * eyeHeight);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0F;
		float limbAmount = 0F;
		// Limb values are computed only for living entities that are not riding; babies swing
		// three times faster, and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3F;
			limbAmount = Math.min(1F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		var velocity = entity.getDeltaMovement();
		// Moving needs the mean of the absolute X and Z speeds to reach the motion threshold, as
		// well as a nonzero limb amount.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F >= this.getMotionAnimThreshold(entity) && limbAmount != 0F;
		var state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// This poses the bones of the shared baked model for this partial tick, so the walk below
		// reads the animated transforms.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);

		var frames = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		var origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The root frame is stored under MODEL_FRAME only when all its values are finite.
		var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// A null bone set or subtree means no filtering; geckoRendererWalk checks both for null.
		var requestedSubtree = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (var bone : sourceModel.topLevelBones()) {
			// The cap of 1024 frames bounds the work for large models.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(stack, bone, origin, frames, 0, requestedBones, requestedSubtree);
		}
		return Map.copyOf(frames);
	}

	/**
	 * Walks the bones depth-first, applying the bone transforms in the same order as
	 * renderRecursively, and records a frame for each requested bone. A bone outside the requested
	 * subtree is skipped along with all its children. The walk stops at 1024 frames or past depth
	 * 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> frames,
			int depth, Set<String> requestedBones, Set<?> requestedSubtree) {
		if (frames.size() >= 1024 || depth > 128)
			return;
		if (requestedSubtree != null && !requestedSubtree.contains(bone))
			return;
		// Popping in finally keeps the stack balanced even if a transform throws, so each sibling
		// starts from its parent's pose.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				var pose = stack.last().pose();
				// Each axis is a transformed unit point minus the transformed origin, so it keeps
				// scale. A pose that doubles size gives right = (2,0,0).
				var world = pose.transformPosition(new Vector3f());
				var right = pose.transformPosition(new Vector3f(1F, 0F, 0F));
				var up = pose.transformPosition(new Vector3f(0F, 1F, 0F));
				var front = pose.transformPosition(new Vector3f(0F, 0F, 1F));
				var frame = new GeckoRendererBoneFrame(
						origin.add(world.x, world.y, world.z),
						new Vec3(right.x - world.x, right.y - world.y, right.z - world.z),
						new Vec3(up.x - world.x, up.y - world.y, up.z - world.z),
						new Vec3(front.x - world.x, front.y - world.y, front.z - world.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// Children are positioned from the parent matrix with the pivot offset undone,
			// matching the render path.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, frames, depth + 1, requestedBones, requestedSubtree);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorT4Entity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved and cleared so a nested call does not sample into it; finally
		// restores it.
		var previous = gpuCapture;
		gpuCapture = null;
		try {
			// A capture is made only on the first pass, when a mesh is available for a non-null
			// type; the translucent flag comes from comparing the type with entityTranslucent for
			// this texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				var texture = getTextureLocation(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// The channels are unpacked from ARGB: 0x80FF4000 gives r 1.0, g 0.251, b 0, a 0.502.
			// The buffers are cast to BufferSource here.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While capturing, no vertices are emitted for the bone.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Outside glow passes, Iris entity buffers take the custom per-bone geometry path when it handles the bone
		if (AnimatedWorldMesh.usesIrisEntityBuffers()
				&& geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TormentorT4Entity entity) {
			double scale = TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
			var sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(sourceModel), scale * entity.getScale(),
					scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Runs draw with the mask set and restores the previous mask even if draw throws, so passes
	 * can nest.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void render(TormentorT4Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		var previousInverse = this.geckoGroundDrawInverse;
		var previousOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inverting so the live PoseStack matrix stays
				// unchanged.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = previousInverse;
			this.geckoGroundDrawOrigin = previousOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, TormentorT4Entity entity, GeoBone bone, RenderType type,
								  MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
								  float partial, int light, int overlay, int colour) {
		// Only on the first pass, and only for bones that have a debug marker. The bone's
		// transforms are applied to a copy of the current pose without undoing the pivot, mapped
		// through the stored inverse, and added to the stored origin.
		if (!reRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			var localPose = new PoseStack();
			localPose.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(localPose, bone);
			RenderUtil.translateToPivotPoint(localPose, bone);
			RenderUtil.rotateMatrixAroundBone(localPose, bone);
			RenderUtil.scaleMatrixForBone(localPose, bone);
			var ground = new Matrix4f(this.geckoGroundDrawInverse).mul(localPose.last().pose()).transformPosition(new Vector3f());
			var point = this.geckoGroundDrawOrigin.add(ground.x, ground.y, ground.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), point.x, point.y, point.z, partial);
		}
		// Normal rendering always continues after the marker.
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, reRender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means the custom geometry already drew the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

	public static int bodyArgb(TormentorT4Entity entity) {
		// The body tint is the entity tint multiplied by the shared draw tint.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT4Entity entity) {
		// The glow colour ignores the entity and returns only the shared draw tint.
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorT4Entity entity, float partialTick, int packedLight) {
		var original = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// Opaque white leaves GeckoLib's colour unchanged; any other tint is multiplied into it.
		if (tint == 0xFFFFFFFF)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}

}
