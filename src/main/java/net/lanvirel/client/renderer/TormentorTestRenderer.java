/*
 * Draws the entity through GeckoLib with a tint-driven render type, a procedure-driven scale, an
 * optional GPU mesh capture, glow-mask cube filtering and debug markers at bone pivots. It also
 * rebuilds the render pose off-screen to report world-space bone frames and default bounds. Four
 * instance fields hold per-draw state: each one is set just before a call into the superclass and
 * restored in a finally block. For example, render sets the ground-debug fields that
 * renderRecursively reads, and actuallyRender sets the capture that renderCubesOfBone checks.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorTestEntity;
import net.lanvirel.entity.model.TormentorTestModel;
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

public class TormentorTestRenderer extends GeoEntityRenderer<TormentorTestEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender, and only when a mesh was selected. While it is non-null,
	 * renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only during geckoGlowPass. It makes renderCube skip cubes that are not visible for
	 * this mask, and it disables the Iris bone path in renderCubesOfBone.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Caps on the number of frames collected and on recursion depth in geckoRendererWalk.
	 */
	private static final int MAX_BONE_COUNT = 1024;
	private static final int MAX_BONE_DEPTH = 128;
	/**
	 * Inverse of the pose at render entry, plus the interpolated origin with the render offset
	 * added. Both are null unless debug drawing is enabled for the entity, and renderRecursively
	 * uses them to turn bone pivots into world coordinates.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public TormentorTestRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorTestModel());
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(TormentorTestEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass render type and ignore the tint alpha.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Fully opaque body tint uses cutout without culling; any transparency uses translucent.
		if (!(((bodyArgb(animatable) >>> 24) < 255)))
			return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
		// For example, a body tint of 0x80FFFFFF has alpha 128, which is below 255, so the
		// translucent type is chosen.
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorTestEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Both helper bones are hidden again before every pass, so they never reach the vertex
		// output.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same procedure value scales geckoRendererBones and geckoRendererDefaultBounds, so
		// reported frames and bounds match the drawn size.
		float scale = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		// Apply the entity's preview scale on the first pass only.
		float previewScale = animatable.geckoPreviewScale();
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TormentorTestEntity animatable) {
		return 0.0f;
	}

	/**
	 * Returns bone-name frames in world space plus a MODEL_FRAME entry. It returns an empty map
	 * for other entity types or for a non-finite scale, and the result is an immutable copy.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorTestEntity entity))
			return Map.of();
		// Rebuild the render transform off-screen, then capture full bone frames.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Procedure scale times preview scale, so 0.5 and 2.0 give 1.0. A NaN or infinite product
		// would poison every frame, so the method bails out early.
		float visualScale = (float) TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		// Match riding and sleeping placement before posing the baked model.
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body follows the vehicle's yaw and the head offset is clamped to
		// ±85°. Past 50° (2500 = 50²) the body turns a further 20%: head 100 with vehicle 0 clamps
		// to 85, giving body 15 + 17 = 32 and a net head yaw of 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clampedYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0f)
				bodyYaw += clampedYaw * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted along the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float eyeOffset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * eyeOffset, 0.0f, -bed.getStepZ() * eyeOffset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// The tick age plus partialTick gives applyRotations a smooth time value.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0f;
		float limbSwingAmount = 0.0f;
		// Limb swing stays zero while sitting or dead. Babies swing three times faster, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			if (limbSwingAmount > 1.0f)
				limbSwingAmount = 1.0f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 vec3 = entity.getDeltaMovement();
		double velX = Math.abs(vec3.x);
		double velZ = Math.abs(vec3.z);
		float avgVel = (float) (velX + velZ) / 2f;
		// Moving needs both an average horizontal speed at or above the threshold and a non-zero
		// swing amount.
		boolean isMoving = avgVel >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		// This builds the same animation state as the normal render path and runs
		// handleAnimations. That must happen before the walk so that bone rotations reflect this
		// partial tick.
		AnimationState<TormentorTestEntity> itemEntityState = new AnimationState<TormentorTestEntity>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		itemEntityState.setData(DataTickets.TICK, entity.getTick(entity));
		itemEntityState.setData(DataTickets.ENTITY, entity);
		itemEntityState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), itemEntityState::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), itemEntityState, partialTick);
		// Applied after the scales, so the 0.01 lift is itself scaled and is present in every
		// frame below.
		stack.translate(0.0f, 0.01f, 0.0f);
		// Walk the bone hierarchy with the same bone transforms used for rendering.
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are stack-space positions added to this interpolated entity position.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		// No further roots are started once the cap is reached.
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= MAX_BONE_COUNT)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Applies the same per-bone transforms as rendering inside pushPose/popPose. The frame
	 * position is the transformed origin, and each axis is a transformed unit vector minus that
	 * position, so it carries rotation and scale: a bone scaled by 2 yields axes of length 2.
	 * Children are walked inside the parent's push and so inherit its transform. The finally block
	 * keeps the stack balanced even if a call throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			java.util.Set<?> selected) {
		// A bone outside a non-null selection is skipped together with its whole subtree. A null
		// requested set records every visited bone.
		if (result.size() >= MAX_BONE_COUNT || depth > MAX_BONE_DEPTH || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x(), p.y(), p.z()), new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
						new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()), new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				// Non-finite frames are dropped rather than stored.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= MAX_BONE_COUNT)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * When withEntity is false, a GPU mesh is available and a type is given, this selects a mesh
	 * and capture. The superclass pass then only samples bones, and submit draws once with the
	 * ARGB colour split into channels: 0x80FF0000 gives r 1, g 0, b 0 and a about 0.502. The
	 * previous capture is restored afterwards so that nested renders do not leak state.
	 */
	@Override
	public void actuallyRender(PoseStack stack, TormentorTestEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean withEntity,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			if (!withEntity && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (colour >>> 24) / 255.0f);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, withEntity, partialTick, packedLight, packedOverlay, colour);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, packedLight, packedOverlay, (colour >> 16 & 255) / 255.0f,
						(colour >> 8 & 255) / 255.0f, (colour & 255) / 255.0f, (colour >>> 24) / 255.0f);
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int packedLight, int packedOverlay, int colour) {
		// While capturing, sampling replaces vertex emission for the whole bone.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris bone path is used only outside a glow pass, because the glow mask has to be
		// checked per cube in renderCube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(stack, bone, vertices, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof TormentorTestEntity entity))
			return new double[3];
		double scale = TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the glow mask only for the duration of draw and restores the prior value even if draw
	 * throws, so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(TormentorTestEntity entity, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int packedLight) {
		// The debug fields are snapshotted and restored around super.render, so a nested render
		// cannot clobber the outer entity's values.
		Matrix4f beforeGroundInverse = this.geckoGroundDrawInverse;
		Vec3 beforeGroundOrigin = this.geckoGroundDrawOrigin;
		try {
			// Only the debug branch needs this Matrix4f inversion; normal frames
			// must not allocate or invert the model matrix.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, stack, buffers, packedLight);
		} finally {
			this.geckoGroundDrawInverse = beforeGroundInverse;
			this.geckoGroundDrawOrigin = beforeGroundOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, TormentorTestEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean withEntity, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Debug marker: report the bone's pivot in world space.
		if (!withEntity && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack boneStack = new PoseStack();
			boneStack.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(boneStack, bone);
			RenderUtil.translateToPivotPoint(boneStack, bone);
			RenderUtil.rotateMatrixAroundBone(boneStack, bone);
			RenderUtil.scaleMatrixForBone(boneStack, bone);
			Matrix4f boneLocal = new Matrix4f(this.geckoGroundDrawInverse).mul(boneStack.last().pose());
			Vector3f pivot = boneLocal.transformPosition(new Vector3f());
			Vec3 world = this.geckoGroundDrawOrigin.add(pivot.x(), pivot.y(), pivot.z());
			AnimationGroundSupport.debugDraw(entity, bone.getName(), world.x(), world.y(), world.z(), partialTick);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, withEntity, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int packedLight, int packedOverlay, int colour) {
		// In a glow pass, cubes hidden by the mask are dropped before any geometry is emitted.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means the custom path already emitted this cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, packedLight, packedOverlay, colour))
			return;
		super.renderCube(stack, cube, vertices, packedLight, packedOverlay, colour);
	}

	/** Body tint: the entity's tint multiplied by the shared draw tint. */
	public static int bodyArgb(TormentorTestEntity entity) {
		int bg = entity.tintArgb();
		return EntityTint.multiply(bg, EntityTint.draw);
	}

	/** Glow tint: the shared draw tint. */
	public static int glowArgb(TormentorTestEntity entity) {
		return EntityTint.draw;
	}

	/**
	 * Multiplies the base render colour by the body tint; an opaque white tint leaves it unchanged.
	 */
	@Override
	public Color getRenderColor(TormentorTestEntity entity, float partialTick, int packedLight) {
		Color original = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// Returns the superclass Color instance itself, without multiplying or allocating.
		if (tint == 0xFFFFFFFF)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
