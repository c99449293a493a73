/*
 * GeckoLib renderer for the hornet projectile that draws it translucent, hides the "hitbox" and
 * "tag_name" bones and applies the entity's preview scale. Without drawing anything, it can also
 * work out world-space frames for model bones by replaying the pose and animation steps on a fresh
 * PoseStack and walking the bone tree. While drawing, the fields hold per-call state: a GPU mesh
 * capture, a glow texture filter and debug ground-marker matrices. Each field is saved and
 * restored in a finally block, so nested calls see their own values and leave the outer state
 * intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.HornetProjectileEntity;
import net.lanvirel.entity.model.HornetProjectileModel;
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

public class HornetProjectileRenderer extends GeoEntityRenderer<HornetProjectileEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while non-null, renderCube skips cubes not
	 * visible for this texture and the CubeGeometrySupport bone path is bypassed.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, or null when debug drawing is off; it turns bone
	 * matrices back into offsets from the render origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public HornetProjectileRenderer(EntityRendererProvider.Context context) {
		super(context, new HornetProjectileModel());
		this.shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(HornetProjectileEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource,
			float partialTick) {
		// Invisible entities fall back to the parent's type; otherwise the texture comes from
		// getTextureLocation, not the texture argument.
		return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
				: RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, HornetProjectileEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float previewScale = animatable.geckoPreviewScale();
		// Scaling happens only on the initial pass and is skipped when the scale is exactly 1.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(HornetProjectileEntity animatable) {
		// Zero max rotation disables the death tip-over.
		return 0.0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Returns an empty map for other entity types or a non-finite preview scale, so callers
		// never receive NaN frames.
		if (!(rawEntity instanceof HornetProjectileEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle uses its body yaw and clamps the head offset to ±85°, e.g. head
		// 100, vehicle 0: clamped 85, body 15; 85² = 7225 > 2500 adds 17, so body 32 and
		// netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted opposite the bed direction by standing eye height
				// minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			// Baby limb swing runs three times faster, and the swing amount is capped at 1.
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean absolute horizontal speed reaches the threshold and limbs swing;
		// e.g. x 0.02, z 0.04 gives 0.03.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
		AnimationState<HornetProjectileEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// These calls pose the baked model's bones for this tick, and the walk below reads those
		// poses; without them frames would show the rest pose.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The whole-model frame is stored under MODEL_FRAME only when all its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// selected limits the walk to bones needed to reach requested names; a null requested set
		// records every visited bone.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName,
				GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries, checked here and at each level of the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Applies the bone transforms in the same order as rendering. Each frame's position is origin
	 * plus the transformed local zero, and each axis is the transformed unit point minus that
	 * position, so axes keep bone scale: a bone scaled 2 on X yields an X axis of length 2.
	 * Recursion stops past depth 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
			Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128
				|| (selected != null && !selected.contains(bone)))
			return;
		// The push is paired with the pop in finally, so the caller's stack stays balanced even if
		// a transform throws.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are positioned from the bone's frame without the pivot offset, so it is
			// undone before recursing.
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
	public void actuallyRender(PoseStack stack, HornetProjectileEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				net.minecraft.resources.ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == net.minecraft.client.renderer.RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null) {
				// Precondition: buffers must be a BufferSource whenever a capture exists, or the
				// cast throws.
				gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers and outside a glow pass, CubeGeometrySupport may draw the whole
		// bone; a true result means nothing else is drawn.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-length box of three zeros.
		if (!(raw instanceof HornetProjectileEntity entity))
			return new double[3];
		// The preview scale times the entity's own scale is applied equally to all three axes of
		// the model's bounds.
		double scale = 1.0 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(),
				scale * entity.getScale());
	}

	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		// The previous mask is restored afterwards so nested glow passes unwind correctly.
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void render(HornetProjectileEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inverting because Matrix4f.invert changes the matrix
				// in place.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				// The interpolated position plus render offset matches where the pose stack places
				// the entity.
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, HornetProjectileEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// For a marked bone, rebuilds its transform on a stack seeded with the current pose, then
		// multiplies by the inverse of the entry pose to get the offset from the render origin.
		// Adding the origin gives the world point. Re-render passes are skipped.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// In a glow pass, cubes not visible for the mask are dropped; otherwise
		// CubeGeometrySupport may draw the cube, and the parent draws only if it declines.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
