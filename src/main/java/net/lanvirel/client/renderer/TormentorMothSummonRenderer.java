/*
 * Draws the summon through GeckoLib at a fixed 13x scale and also answers two queries made outside
 * drawing: world-space frames for each bone and default model bounds. geckoRendererBones rebuilds
 * the pose chain of a draw (scale, sleep offset, rotations, animation state) on a fresh PoseStack
 * and walks the bone tree, recording each bone's position and axes. Drawing runs through render,
 * actuallyRender, renderRecursively, renderCubesOfBone and renderCube. The four fields carry
 * per-pass state between those calls, and each is saved and restored in a finally block so a
 * nested call leaves its caller's value intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorMothSummonEntity;
import net.lanvirel.entity.layer.TormentorMothSummonLayer;
import net.lanvirel.entity.model.TormentorMothSummonModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class TormentorMothSummonRenderer extends GeoEntityRenderer<TormentorMothSummonEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Set only inside actuallyRender when a mesh was selected; while non-null, renderCubesOfBone
	 * samples bones into it and writes no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; while set, renderCube drops cubes the mask rejects and
	 * renderCubesOfBone skips the CubeGeometrySupport.renderBone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, with the entity's interpolated world position in the
	 * next field; both are null unless the ground debug draw is enabled.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public TormentorMothSummonRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorMothSummonModel());
		this.shadowRadius = 3.0f;
		this.addRenderLayer(new TormentorMothSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorMothSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource,
			float partialTick) {
		// Invisible entities keep the base render type; visible ones always use cutout without
		// culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorMothSummonEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden again on every frame, so these bones never draw whatever the animation does to
		// them.
		model.getBone("hitbox").ifPresent(b -> b.setHidden(true));
		model.getBone("tag_name").ifPresent(b -> b.setHidden(true));
		// The same factor 13 appears in geckoRendererBones and geckoRendererDefaultBounds, so
		// frames and bounds match the drawn size only while all three agree.
		float scale = 13f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;

		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only when isReRender is false, and a value of exactly 1
		// skips the call.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TormentorMothSummonEntity animatable) {
		// Zero stops the death animation from tipping the model over.
		return 0f;
	}


	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity,
			float partialTick) {
		if (!(rawEntity instanceof TormentorMothSummonEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// A NaN or infinite preview scale returns an empty map rather than frames with non-finite
		// values.
		float visualScale = 13f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle the body follows the vehicle and the head offset is
		// clamped to ±85 degrees; past 50 degrees (2500 is 50 squared) the body turns a further
		// fifth of the offset. Example: head 120, vehicle body 0 gives clamped 85, body 35 + 17 =
		// 52, netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Goes through the overridden applyRotations, so the frames use the same visual yaw as the
		// drawn model.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb values stay zero while riding or dead; a baby's swing runs three times faster and
		// the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| velocity reaches the threshold and limbs swing; for
		// example x 0.1 and z 0.05 give 0.075.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity)
				&& limbAmount != 0f;
		AnimationState<TormentorMothSummonEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Animations are evaluated here so the walk below reads the bones' animated transforms for
		// this partial tick.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0f, 0.01f, 0f);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated entity position is added to every frame, turning model-space points
		// into world positions.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// requested names the bones to record; selected narrows the walk to the matching
		// hierarchy, and the walk stops once 1024 entries exist.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				b -> b.getName(), b -> b.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone,
			net.minecraft.world.phys.Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth,
			java.util.Set<String> requested, java.util.Set<?> selected) {
		// The walk stops at 1024 entries or past depth 128, and a bone outside selected is skipped
		// along with all its children.
		if (result.size() >= 1024
				|| depth > 128
				|| (selected != null && !selected.contains(bone)))
			return;
		// The push is popped in finally, so the shared stack stays balanced even if a bone
		// transform throws.
		stack.pushPose();
		try {
			// The same four-step bone transform renderRecursively applies for the debug marker.
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				// The origin and three unit points are transformed; their differences become axis
				// vectors that carry the bone's rotation and scale, so they need not have unit
				// length.
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, so each child starts from this
			// bone's transformed frame.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * The entity supplies the yaw used for drawing, starting from the vanilla body yaw it is
	 * given.
	 */
	private float ultimateVisualYaw(TormentorMothSummonEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(TormentorMothSummonEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick,
				nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorMothSummonEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The caller's capture is kept and restored in finally, so a nested render cannot clear or
		// leak it.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A mesh is selected only on the first pass with a render type; alpha comes from the
			// colour's top byte.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
						model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// buffers must be a BufferSource here or the cast fails. Colour 0x80FF0000 submits r
			// 1, g 0, b 0, a 128/255 ≈ 0.50.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f,
						(color >>> 24) / 255f);
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris geometry path is used only outside a glow pass, and only when renderBone
		// reports that it drew the bone.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Other entities get zero bounds.
		if (!(raw instanceof TormentorMothSummonEntity entity))
			return new double[3];
		// Every axis uses 13 times the preview scale times the entity scale.
		double scale = 13.000000 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs draw with texture as the glow mask, then restores the earlier mask even if draw throws.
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
	public void render(TormentorMothSummonEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		org.joml.Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the entry pose lets renderRecursively convert a bone's matrix into an
				// offset from this point.
				this.geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				// The origin includes the render offset because the entry pose is already
				// translated by it.
				this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(this.getRenderOffset(entity, partial));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partial, stack, buffers, light);
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, TormentorMothSummonEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay,
			int colour) {
		if (!rerender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack seeded with the current pose keeps the marker's bone transforms off
			// the real stack.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The entry inverse times the bone's full matrix, applied to the origin, gives the
			// bone's position relative to the entry point, which is then added to the stored world
			// origin.
			org.joml.Vector3f point = new org.joml.Matrix4f(this.geckoGroundDrawInverse)
					.mul(diagnostic.last().pose())
					.transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes the mask marks as not visible are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport handles the cube when it returns true; otherwise GeckoLib draws it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
