/*
 * Draws the flytrap as a GeckoLib entity at a fixed 0.4 scale times the entity's preview scale,
 * and also reports per-bone world-space frames and default model bounds through the bone-source
 * and bounds-source interfaces. geckoRendererBones rebuilds the renderer's pose setup and runs the
 * animations on a fresh PoseStack, away from any draw, then walks the bone tree to record each
 * bone's origin and axes. During drawing, three kinds of instance state are set around a super
 * call and restored in a finally block: the GPU mesh capture, the glow mask, and the ground-debug
 * inverse and origin. Nested renders therefore see their caller's values again once they return.
 * renderCubesOfBone, renderRecursively and renderCube read that state to sample bones into a mesh,
 * emit debug markers, or filter cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.FlytrapEntity;
import net.lanvirel.entity.model.FlytrapModel;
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

public class FlytrapRenderer extends GeoEntityRenderer<FlytrapEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while it is set,
	 * renderCubesOfBone samples bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; when non-null, renderCube drops cubes the mask
	 * hides and renderCubesOfBone bypasses the Iris whole-bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, paired with the interpolated world origin below; both
	 * are non-null only while debug drawing is enabled for the entity being rendered.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;
	public FlytrapRenderer(EntityRendererProvider.Context context) {
		super(context, new FlytrapModel());
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(FlytrapEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the default render type; otherwise cutout without backface
		// culling, so faces seen from behind still draw.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, FlytrapEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// ifPresent lets models without these helper bones render unchanged.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = 0.4f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Skipped on re-render passes and when the preview scale is exactly 1, where scaling would
		// change nothing.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(FlytrapEntity animatable) {
		// Zero disables the tip-over rotation on death.
		return 0f;
	}
	/**
	 * Mirrors the render pose setup on a new stack: preview and native scale, sleep offset,
	 * rotations and animation state. It returns an immutable map from bone name to frame, plus the
	 * model frame. It returns an empty map for non-flytrap entities or a non-finite scale.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof FlytrapEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.4f * entity.geckoPreviewScale();
		// A NaN or infinite preview scale would poison every matrix below, so nothing is reported.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (2500 = 50²) the body turns a further 20% toward the head.
		// Example: head 100, vehicle body 0 gives clamped 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2_500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity shifts opposite its bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb values stay zero while sitting or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| velocity reaches the motion threshold and the limbs
		// are actually swinging.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
		AnimationState<FlytrapEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated to the model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Runs the animation controllers so the baked bones carry this frame's transforms before
		// the walk reads them.
		this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; every frame's position is the transformed local point added
		// to this origin.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite components are dropped rather than stored.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk only enters bones in this selected hierarchy and records only requested names;
		// null for either means no filtering.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
			for (GeoBone root : sourceModel.topLevelBones()) {
				// The result is capped at 1024 entries, and the walk checks the same cap.
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
		return Map.copyOf(result);
	}
	/**
	 * Applies the bone's transforms in GeckoLib order and records the frame at the pivot. The
	 * depth limit of 128 bounds recursion. Push and pop sit in try/finally, so the stack stays
	 * balanced even if a child throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Axes are transformed unit points minus the transformed origin, so they carry
				// rotation and scale. Under a uniform 0.4 scale each axis has length 0.4.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x(), p.y(), p.z()), new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()), new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()), new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are transformed from the bone's origin rather than its pivot, matching how
			// the bone's cubes are placed.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}
	/**
	 * Tries to pick a GPU mesh for the model and, if one is found, lets super's pass feed bone
	 * poses into the capture, then submits it once. The alpha used for selection is the top byte
	 * of color, e.g. 0x80FFFFFF gives 128/255 ≈ 0.502. The previous capture is restored in
	 * finally.
	 */
	@Override
	public void actuallyRender(PoseStack stack, FlytrapEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				net.minecraft.resources.ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0f);
				if (mesh != null) {
					// The capture is flagged translucent only when the render type is the
					// translucent entity type for this texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Color is unpacked as ARGB into red, green, blue, alpha in 0..1; the cast requires
			// buffers to be a BufferSource whenever a capture exists.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, ((color >>> 24) & 0xFF) / 255f);
		} finally {
			this.gpuCapture = previous;
		}
	}
	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While capturing, only the bone's pose is sampled and no vertices are emitted.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers and no glow mask, the helper may draw the whole bone; a true
		// result means it did, so the default path is skipped.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}
	/**
	 * Returns three zeros for other entities. Otherwise model bounds are scaled uniformly by 0.4 ×
	 * preview scale × native scale, e.g. preview 1 and native 2 give 0.8.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof FlytrapEntity entity))
			return new double[3];
		double scale = 0.4 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Restoring the earlier mask in finally lets glow passes nest and clears the mask even if draw
	 * throws.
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

	/**
	 * When debug drawing is enabled, this captures the inverse of the entry pose and the
	 * interpolated position plus render offset. Otherwise it clears both, so a nested render does
	 * not reuse the caller's values.
	 */
	@Override
	public void render(FlytrapEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, FlytrapEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// For a marked bone on a first pass, its matrix is rebuilt on a separate stack and
		// multiplied by the entry inverse. That gives the bone's point relative to the render
		// origin, which is then offset to world coordinates.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Matrix4f local = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose());
			Vector3f point = local.transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// Under a glow mask, cubes the mask hides are skipped; otherwise the custom geometry path
		// gets first try before the default cube render.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
