/*
 * Draws the wasp entity through GeckoLib and also reports its animated bone positions and default
 * size to other code. Rendering hides two bones and scales the model from
 * WaspNemesisEntityVisualScaleProcedure and the entity's preview scale. During a first-pass
 * actuallyRender, a selected AnimatedWorldMesh capture makes renderCubesOfBone sample bones
 * instead of emitting vertices, then submits them in one call. geckoRendererBones rebuilds the
 * same pose on a fresh PoseStack and walks the bone tree into world-space frames. Three fields
 * hold per-call state; each is set by an outer call and restored in a finally block, so nested or
 * re-entrant calls see the outer value again afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.model.WaspNemesisModel;
import net.lanvirel.procedures.WaspNemesisEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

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

public class WaspNemesisRenderer extends GeoEntityRenderer<WaspNemesisEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone reads it to
	 * decide between sampling and drawing.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while set, renderCube drops cubes the mask does
	 * not show.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at the start of render, used by renderRecursively to turn bone matrices
	 * back into entity-relative offsets; null when ground debug drawing is off.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;
	public WaspNemesisRenderer(EntityRendererProvider.Context context) {
		super(context, new WaspNemesisModel());
		this.shadowRadius = 2.3f;
	}

	@Override
	public RenderType getRenderType(WaspNemesisEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass choice; otherwise the translucent type lets
		// texture alpha blend.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, WaspNemesisEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden bones are skipped by GeckoLib drawing; the flag is set on the baked model each
		// frame.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		{
			float size = (float) WaspNemesisEntityVisualScaleProcedure.execute(animatable);
			// The superclass preRender applies scaleWidth and scaleHeight, so they must be set
			// before the super call below.
			this.scaleHeight = size;
			this.scaleWidth = size;
		}
		float previewScale = animatable.geckoPreviewScale();
		// Skipped on re-render passes so the preview scale is not multiplied onto the stack a
		// second time.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(WaspNemesisEntity animatable) {
		return 0.0F;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof WaspNemesisEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Visual and preview scale are combined; a NaN or infinite result gives an empty map
		// rather than broken frames.
		float visualScale = (float) WaspNemesisEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) {
			return java.util.Map.of();
		}
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding body yaw follows the vehicle with head turn clamped to ±85. Example: head 100,
		// vehicle body 20 gives clamped 80, body 20, then 80² = 6400 > 2500 adds 16, so body 36
		// and netHeadYaw 64.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity living) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				// A sleeping entity is shifted against the bed direction by standing eye height
				// less 0.1.
				float eye = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-direction.getStepX() * eye, 0.0F, -direction.getStepZ() * eye);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// GeoEntityRenderer's own rotation step, so the frames match the drawn orientation.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Riding or dead entities keep zero limb values, which also forces moving to false below.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			if (limbAmount > 1.0F)
				limbAmount = 1.0F;
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Average of absolute x and z speed against the threshold. Example: x 0.03, z 0.01 gives
		// 0.02; limbAmount must also be non-zero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		var state = new AnimationState<WaspNemesisEntity>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// These two calls pose the shared baked model's bones, so the walk below reads the
		// animated pose.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// Same small lift the draw applies before its bones.
		stack.translate(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Interpolated entity position; every frame's position is this origin plus its offset from
		// the stack.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Stored only when every component is finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Set of bones on paths to the requested ones; the walk treats null as no restriction.
		java.util.Set<?> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries across all roots and depths.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Callers receive an unmodifiable copy of the collected frames.
		return java.util.Map.copyOf(result);
	}

	/**
	 * Recursively pushes each bone's transform and records a frame for requested bones, where null
	 * requested records every walked bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// Depth beyond 128 or a bone outside the selected set stops that branch without touching
		// the stack.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses when drawing, so the frame sits at the bone's
			// pivot.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Transforms the origin and the three unit points; subtracting the origin gives
				// axis vectors that keep scale, so a bone scaled by 2 has x axis of length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f y = m.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f z = m.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Moving back off the pivot before the children matches how child bones are positioned
			// when drawn.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Pop in finally keeps the stack balanced on the early return above or an exception.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, WaspNemesisEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// Cleared so a re-render pass falls through to normal drawing; restored in finally for any
		// enclosing call.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				net.minecraft.resources.ResourceLocation texture = getTextureLocation(entity);
				// Alpha is the top byte: 0x80 gives 128 / 255 ≈ 0.502.
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				// Second argument is true only when the pass uses the translucent type for this
				// texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted after the super call has walked and sampled every bone. Channels are
			// unpacked from ARGB: 0xFF8040C0 gives red 128/255, green 64/255, blue 192/255.
			if (gpuCapture != null) gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While capturing, bones only feed the mesh and emit no vertices.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The custom bone path is used only outside a glow pass and falls back to the superclass
		// when it returns false.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Non-wasp entities get three zero extents.
		if (!(raw instanceof WaspNemesisEntity entity)) return new double[3];
		double scale = WaspNemesisEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// One factor on all three axes, covering visual, preview and native scale together.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs draw with the mask in place; the previous mask returns even if draw throws, so nested
	 * passes unwind correctly.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void render(WaspNemesisEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		var beforeInverse = geckoGroundDrawInverse; var beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the entity's starting pose lets bone matrices be mapped back to
				// offsets from this point.
				geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				// Interpolated world position plus the render offset, matching where the model is
				// actually drawn.
				geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
			} else { geckoGroundDrawInverse = null; geckoGroundDrawOrigin = null; }
			super.render(entity, yaw, partial, stack, buffers, light);
		} finally { geckoGroundDrawInverse = beforeInverse; geckoGroundDrawOrigin = beforeOrigin; }
	}

	@Override
	public void renderRecursively(PoseStack stack, WaspNemesisEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Only on the first pass, with debug state prepared, and for bones asked for as markers.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// Copy of the current pose with the bone's own transforms, leaving the caller's stack
			// untouched.
			PoseStack diagnostic = new PoseStack(); diagnostic.mulPose(stack.last().pose()); RenderUtil.translateMatrixToBone(diagnostic, bone); RenderUtil.translateToPivotPoint(diagnostic, bone); RenderUtil.rotateMatrixAroundBone(diagnostic, bone); RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse start pose times bone pose gives an entity-relative point; adding the origin
			// makes it a world coordinate.
			var point = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f()); var actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z); AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		// Normal drawing always continues after any marker.
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// In a glow pass, cubes the mask hides are not drawn.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// A true result means the cube was drawn already, so the superclass path is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
