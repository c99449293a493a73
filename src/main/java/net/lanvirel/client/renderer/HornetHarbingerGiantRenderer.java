/*
 * Draws HornetHarbingerGiantEntity through GeckoLib at a fixed model scale of 2.6, and can also
 * pose the model off-screen to report bone frames in world space and default bounds. In a normal
 * draw, render records an optional debug ground frame. actuallyRender may open a GPU mesh capture,
 * which renderCubesOfBone feeds instead of writing vertices, and renderCube filters cubes by any
 * active glow mask. Per-draw state lives in four instance fields. Each entry point that sets one
 * saves the old value and restores it in a finally block, so nested draws do not leak state into
 * each other.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.HornetHarbingerGiantEntity;
import net.lanvirel.entity.model.HornetHarbingerGiantModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HornetHarbingerGiantRenderer extends GeoEntityRenderer<HornetHarbingerGiantEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender, while a GPU mesh was selected; renderCubesOfBone
	 * samples into it in place of drawing.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while non-null, cubes are filtered by it and the
	 * shared bone-geometry shortcut is skipped.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix on entry to render, kept only when ground debug drawing is
	 * enabled; null otherwise.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with the inverse above to turn bone
	 * poses into world coordinates.
	 */
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public HornetHarbingerGiantRenderer(EntityRendererProvider.Context context) {
		super(context, new HornetHarbingerGiantModel());
		this.shadowRadius = 0.3f;
	}

	@Override
	public RenderType getRenderType(HornetHarbingerGiantEntity animatable, net.minecraft.resources.ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Visible entities draw translucent with their own texture; invisible ones fall back to
		// GeckoLib's default choice.
		return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
				: RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, HornetHarbingerGiantEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Hides these two bones so they are not drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = 2.6F;
		// GeckoLib applies these scale fields during its own preRender, so they must be set before
		// the super call below.
		this.scaleHeight = scale;
		this.scaleWidth = scale;

		float previewScale = animatable.geckoPreviewScale();
		// Re-render passes run on a pose stack that is already scaled, so the preview scale is
		// applied only on the first pass to avoid compounding it.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(HornetHarbingerGiantEntity animatable) {
		// A maximum of zero stops the entity tipping onto its side while the death animation
		// plays.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		// Other entity types yield an empty map, as does a non-finite scale below, rather than
		// frames built from bad matrices.
		if (!(rawEntity instanceof HornetHarbingerGiantEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
		// Example: a preview scale of 0.5 gives a visual scale of 1.3.
		float visualScale = 2.6F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			// The square test is true only when the clamped head offset exceeds 50 degrees; for
			// example, 60 adds 12 degrees to bodyYaw.
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// Example: with a standing eye height of 1.0 the model shifts 0.9 blocks against
				// the bed's facing on each axis where that facing steps.
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0F;
		float limbAmount = 0F;
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			// Babies swing their limbs three times as fast, and the swing amount is capped at 1.
			if (entity.isBaby())
				limbSwing *= 3F;
			if (limbAmount > 1F)
				limbAmount = 1F;
		}

		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Example: a velocity of (0.1, y, 0.02) averages to 0.06 horizontally, which is then
		// compared against the motion threshold.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F) >= getMotionAnimThreshold(entity)
				&& limbAmount != 0;
		software.bernie.geckolib.animation.AnimationState<HornetHarbingerGiantEntity> state =
				new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Poses the baked bones for this tick, so the walk below reads animated transforms rather
		// than rest ones.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);

		// Applied after rotation, so every recorded frame, including the model frame, carries this
		// small lift in the current stack space.
		stack.translate(0F, 0.01F, 0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(),
				requested, software.bernie.geckolib.cache.object.GeoBone::getName,
				software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// The map holds at most 1024 frames; the walk stops adding entries once it reaches
			// that size.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy; insertion order from the LinkedHashMap is not carried
		// over.
		return java.util.Map.copyOf(result);
	}

	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack stack,
			software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.phys.Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// Depth beyond 128 ends that branch, in addition to the shared 1024-entry cap.
		if (result.size() >= 1024 || depth > 128) return;
		// A null selection includes every bone; otherwise an excluded bone also cuts off all of
		// its children.
		boolean include = selected == null || selected.contains(bone);
		if (!include) return;
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses for drawing, so the frame matches the drawn bone.
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone; otherwise only the named ones are
			// recorded, though unnamed ancestors are still walked for their transforms.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				// Position is bone-space zero moved into model space and offset by the world
				// origin; each axis is the transformed unit vector minus that position, so it
				// carries any scale.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Undone before the children so each child starts from the parent's pivot-free frame,
			// as in GeckoLib's recursion.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, HornetHarbingerGiantEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, int color) {
		// Saved and nulled first so a nested call cannot sample into an outer capture.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture is tried only on the first pass and when a render type is known.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				net.minecraft.resources.ResourceLocation texture = getTextureLocation(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
						(color >>> 24) / 255f);
				// The capture is flagged translucent when the type equals this texture's
				// translucent type.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// The cast requires buffers to be a BufferSource whenever a capture exists. Example:
			// 0xFF808080 submits alpha 1.0 and red, green and blue about 0.502 each.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers,
					light, overlay, ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
					(color & 0xFF) / 255f, (color >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			// Hands the bone and current pose to the capture and writes no vertices.
			gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers in use and no glow mask, a true result from the shared support
		// means the bone was handled.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (!(raw instanceof HornetHarbingerGiantEntity entity))
			return new double[3];
		double scale = 2.6 * entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Example: a preview scale of 1 and an entity scale of 1 scale the model's bounds by 2.6
		// on each axis.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/** Runs the draw with the given glow mask texture active, restoring the previous one afterwards. */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void render(HornetHarbingerGiantEntity entity, float yaw, float partial,
			com.mojang.blaze3d.vertex.PoseStack stack, MultiBufferSource buffers, int light) {
		// Saved so a nested render gets its own ground frame and the outer one is restored
		// afterwards.
		org.joml.Matrix4f beforeInverse = geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// A copy is inverted, so the live pose stack is left untouched.
				geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
						net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()),
						net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()),
						net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
			} else {
				// Cleared so renderRecursively skips its diagnostic for entities without debug
				// drawing.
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
	public void renderRecursively(PoseStack stack, HornetHarbingerGiantEntity entity, GeoBone bone,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
			float partial, int light, int overlay, int colour) {
		if (!rerender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack seeded with the current pose applies the bone's own transforms
			// without changing the real stack.
			com.mojang.blaze3d.vertex.PoseStack diagnostic = new com.mojang.blaze3d.vertex.PoseStack();
			diagnostic.mulPose(stack.last().pose());
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The inverse entry pose times the bone pose gives the bone position relative to the
			// render origin; adding the stored origin gives world coordinates.
			org.joml.Vector3f point = new org.joml.Matrix4f(geckoGroundDrawInverse)
					.mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes the mask marks as not visible are dropped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// A true result means the shared support drew the cube, so GeckoLib's default drawing is
		// skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

}
