/*
 * Renders the spider lurker through GeckoLib at three times model size with no shadow, and also
 * gives outside callers per-bone world-space frames and default bounds. geckoRendererBones
 * rebuilds the pose stack and animation state step by step as the entity render path does, then
 * walks the bone tree to record each selected bone's position and axes. During drawing, fields
 * hold per-call state: a GPU mesh capture, a glow-mask texture and a ground-debug transform. Each
 * is saved before its owning call and restored after it, so nested calls see their own values.
 * Cube drawing defers to capture, glow-mask filtering or custom geometry before falling back to
 * GeckoLib.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.entity.model.SpiderLurkerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderLurkerRenderer extends GeoEntityRenderer<SpiderLurkerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public SpiderLurkerRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderLurkerModel());
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(SpiderLurkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default render type; otherwise a cutout, no-cull type
		// drops alpha-tested texels and still shows the back faces of flat planes.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderLurkerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		// Hiding only stops these bones from drawing; geckoRendererWalk ignores the hidden flag,
		// so their frames can still be reported.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The factor 3 here must match the 3.0 used in geckoRendererBones and
		// geckoRendererDefaultBounds, or reported frames and bounds drift from the drawn model.
		this.scaleHeight = 3;
		this.scaleWidth = 3;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass, since re-render passes skip it; a factor of exactly 1
		// needs no scaling.
		if (!isReRender && previewScale != 1f) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderLurkerEntity entity))
			return Map.of();
		// The bones read by the walk below carry the pose that handleAnimations writes into this
		// baked model.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();

		// For example, a preview scale of 0.5 gives 1.5; a non-finite result returns an empty map
		// rather than frames full of NaN.
		float visualScale = 3.0F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (2500 is 50 squared) the body turns by a fifth of the offset.
		// Example: head 100, vehicle body 0 gives clamp 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against its bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// applyRotations is overridden below, so these frames use the same visual yaw as the drawn
		// model.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero while riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Moving needs average horizontal speed at or above the threshold and a nonzero limb
		// amount; velocity x 0.02, z 0 averages to 0.01.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		software.bernie.geckolib.animation.AnimationState<SpiderLurkerEntity> state =
				new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// handleAnimations writes the animated transforms into the baked model's bones, which the
		// walk then reads.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		// This is the same 0.01 upward nudge GeckoLib's entity render applies, keeping frames
		// level with the drawn model.
		stack.translate(0, 0.01F, 0);

		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// The interpolated world position; each bone's transformed offset is added to it.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);

		// A null requested set or selected set means no filter in the walk; output stops at 1024
		// entries.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(),
				bone -> bone.getChildBones());
		for (var root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}
	/**
	 * Applies GeckoLib's bone transforms in render order and records the transformed origin plus
	 * the images of the three unit axes as offsets from it. A uniform scale of 3 gives axis
	 * vectors of length 3. Recursion stops past depth 128, and popPose in finally keeps the shared
	 * stack balanced even if a call throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth,
			java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before recursing makes children start from the bone's origin
			// rather than its pivot.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * The entity supplies the visual yaw and receives the vanilla body yaw as its input.
	 */
	private float ultimateVisualYaw(SpiderLurkerEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderLurkerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		// The substituted yaw reaches both normal drawing and geckoRendererBones.
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	/**
	 * Non-null only inside a first-pass actuallyRender; while set, renderCubesOfBone samples bones
	 * instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only during geckoGlowPass; it filters cubes and turns off the custom bone-geometry path.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	/**
	 * Set during render only when ground debug drawing is on; renderRecursively needs both this
	 * and the origin to place markers.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	@Override
	public void actuallyRender(PoseStack stack, SpiderLurkerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, int color) {
		// The previous capture is restored in finally and cleared first, so re-render and nested
		// passes draw normally unless they select their own mesh.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				net.minecraft.resources.ResourceLocation texture = this.getTextureLocation(entity);
				// The alpha is the top byte of color, read with >>> so it stays 0 to 255;
				// 0x80FFFFFF gives 128/255 ≈ 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// After super has sampled every bone, the capture is submitted once with unpacked
			// RGBA; 0xFFFF8000 gives r 1, g ≈ 0.502, b 0, a 1.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 255) / 255.0F,
						(color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// Custom bone geometry is tried only in entity-buffer mode with no glow pass active; a
		// false result falls through to GeckoLib.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entities get a zero-filled three-element array. Otherwise the model bounds are
		// scaled uniformly by 3 × preview × entity scale; preview 1 and scale 2 give 6.
		if (!(raw instanceof SpiderLurkerEntity entity))
			return new double[3];
		double scale = 3.0 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask texture is in place only while draw runs and is restored afterwards, even if draw
	 * throws.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(SpiderLurkerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		org.joml.Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			// Captures the inverse of the pose at entry plus the interpolated world position and
			// render offset; clearing them when disabled makes renderRecursively skip markers.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()),
						net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, SpiderLurkerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light,
			int overlay, int colour) {
		// Skipped on re-render so each marker is drawn once. The bone's pose is rebuilt on a copy
		// of the current matrix and multiplied by the entry inverse to give a point relative to
		// the entity, which is then moved into world space.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			org.joml.Vector3f point = new org.joml.Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes not visible in the mask are skipped; otherwise custom cube
		// geometry is tried before GeckoLib's own cube drawing.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
