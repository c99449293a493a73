/*
 * Draws the entity through GeckoLib at a fixed 1.5x scale, multiplied by the entity's preview
 * scale, and gives other code each bone's world-space frame and the model's default bounds. During
 * a frame, render, actuallyRender, renderRecursively, renderCubesOfBone and renderCube are called
 * in turn, and each reads fields set by an outer call. Every such field (the mesh capture, the
 * glow mask, the ground-debug inverse and origin) is saved before the call, set for its duration,
 * and restored in a finally block. Nested or repeated calls therefore each see their own value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.PureStalkingEntity;
import net.lanvirel.entity.layer.PureStalkingLayer;
import net.lanvirel.entity.model.PureStalkingModel;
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

public class PureStalkingRenderer extends GeoEntityRenderer<PureStalkingEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender, when a mesh was selected; while it is non-null,
	 * renderCubesOfBone samples each bone into the capture instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * Set only inside geckoGlowPass. While it is non-null, renderCube drops cubes that
	 * GlowMaskSupport reports as not visible, and renderCubesOfBone skips the cube-geometry path.
	 */
	private ResourceLocation geckoGlowMask;

	/**
	 * Inverse of the pose at entry to render. It is non-null only when ground debug drawing is on,
	 * and renderRecursively uses it to turn bone matrices back into offsets from that pose.
	 */
	private Matrix4f geckoGroundDrawInverse;

	/**
	 * Interpolated world position plus render offset, added to those offsets to give world
	 * coordinates for debug markers.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public PureStalkingRenderer(EntityRendererProvider.Context context) {
		super(context, new PureStalkingModel());
		this.shadowRadius = 0.5f;
		this.addRenderLayer(new PureStalkingLayer(this));
	}

	@Override
	public RenderType getRenderType(PureStalkingEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise the entity's own texture is
		// used, and the texture argument is ignored.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, PureStalkingEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pass, so they never draw even if an animation shows
		// them.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// geckoRendererBones and geckoRendererDefaultBounds repeat this 1.5 factor, so all three
		// must change together.
		float scale = 1.5f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		// The preview scale is applied before the shared renderer finishes preRender.
		float previewScale = animatable.geckoPreviewScale();
		// Only the first pass scales, and an exact 1.0 is skipped as a no-op.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof PureStalkingEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1.5F * entity.geckoPreviewScale(); // keep in sync with preRender
		// A NaN or infinite preview scale gives an empty map rather than frames full of non-finite
		// values.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// For riders, the head's offset from the vehicle's body is clamped to ±85°, and beyond 50°
		// (2500 = 50²) the body turns a further 20% toward the head. Example: head 100°, vehicle
		// body 0° gives clamped 85, bodyYaw 15 then 32, and netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeper is shifted back along the bed's facing by standing eye height minus
				// 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Riding or dead entities keep zero limb values, which also forces moving to false below.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			// Babies swing three times faster, and the swing amount is capped at 1.
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean horizontal speed reaches the threshold: vx 0.1 and vz −0.05 give
		// (0.1 + 0.05) / 2 = 0.075.
		boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<PureStalkingEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Apply the current animation state so the sampled frames below match the
		// animated pose rather than the bind pose.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		// Match the renderer's 0.01 upward offset applied after animation.
		stack.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone frames are reported as this interpolated position plus offsets in pose-stack space.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// requested limits which bones are recorded, and selected limits which subtrees are
		// walked; the output is capped at 1024 entries.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy, so callers cannot alter the result.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A null selected set walks every bone; depth beyond 128 or a full map stops the descent.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Popping in finally keeps the shared stack balanced even if a transform or child walk
		// throws.
		stack.pushPose();
		try {
			// Same transform order as the diagnostic copy in renderRecursively, so the sampled
			// frames and the debug markers agree.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// p is the bone's pivot, and each axis is a transformed unit point minus p, so it
				// carries rotation and scale. With only the 1.5 scale and no rotation, the x axis
				// is (1.5, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are placed with the pivot offset undone but this bone's rotation and scale
			// kept.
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

	// Re-entrant: the previous capture is restored once this call finishes.
	@Override
	public void actuallyRender(PoseStack stack, PureStalkingEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		// Cleared first so a re-render, or a pass with no mesh, never feeds an outer call's
		// capture.
		gpuCapture = null;
		try {
			// Capture is only tried on the first pass with a non-null type; alpha is the top byte
			// of the ARGB colour over 255.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// super has already walked every bone through renderCubesOfBone, filling the capture.
			// buffers must be a BufferSource here or the cast throws. Example: colour 0xFF808080
			// gives r, g and b of about 0.502 and a of 1.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			// Sampling replaces vertex output for this bone.
			gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris' entity buffers and no glow mask, the bone may be drawn
		// through the cube geometry path instead.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof PureStalkingEntity entity))
			return new double[3];
		double scale = 1.5 * entity.geckoPreviewScale();
		// Bounds come from this entity's authored model.
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The same factor applies on every axis: 1.5 × preview scale × entity scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs draw with the given mask active and restores the prior mask afterwards, even on
	 * exception, so glow passes can nest.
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
	public void render(PureStalkingEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		// Saved so a nested render restores the outer call's debug state.
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Copied before inverting so the live pose-stack matrix is left unchanged.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, PureStalkingEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are drawn only on the first pass, only while debug drawing set the inverse, and
		// only for bones the debug code names.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack seeded with the current pose, so the bone transforms below leave
			// the real stack for super untouched.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The inverse times the bone's pose maps the bone pivot to an offset from the
			// render-entry pose, which is then placed at the world origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// In a glow pass, only cubes visible under the mask are drawn.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport.render returns true when it has emitted the cube, which skips the
		// default path.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
