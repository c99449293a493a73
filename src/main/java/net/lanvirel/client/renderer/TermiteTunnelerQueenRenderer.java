/*
 * Draws the termite tunneler queen through GeckoLib at a fixed 6.5 scale, and also answers
 * bone-frame and bounds queries from other code. geckoRendererBones replays the draw-time
 * transforms (scale, sleep offset, rotations, animation, then each bone's own transform) on a
 * private PoseStack to get world-space frames without drawing anything. While drawing, three
 * scoped states change behaviour: gpuCapture sends bone cubes to a mesh capture instead of the
 * vertex buffer, geckoGlowMask filters cubes during a glow pass, and the ground-draw fields turn
 * on per-bone debug markers. Each scoped field is saved before use and restored in a finally
 * block, so nested calls see their own value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.TermiteTunnelerQueenEntity;
import net.lanvirel.entity.model.TermiteTunnelerQueenModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class TermiteTunnelerQueenRenderer
        extends GeoEntityRenderer<TermiteTunnelerQueenEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bones into it and writes no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; renderCube skips cubes not visible under this mask, and
	 * renderCubesOfBone skips the whole-bone geometry path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at the start of render, kept only while debug drawing is on; it turns a
	 * bone's matrix back into an offset from the entity's render origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public TermiteTunnelerQueenRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerQueenModel());
		this.shadowRadius = 1.4f;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerQueenEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities use the superclass choice; otherwise the type is always cutout
		// without culling on the entity's own texture, whatever texture was passed in.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerQueenEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Hides the hitbox and tag_name bones from drawing.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 6.5 is hard-coded in geckoRendererBones and geckoRendererDefaultBounds, so all
		// three must change together.
		float scale = 6.5f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the primary pass, not on re-renders.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
				colour);
	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerQueenEntity animatable) {
		// Zero keeps the body from tipping over while dying.
		return 0;
	}

	@Override
	public Map<String,GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity,
			float partialTick) {
		if (!(rawEntity instanceof TermiteTunnelerQueenEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Matches the draw scale; a non-finite result, such as from a NaN preview scale, returns
		// no frames instead of NaN ones.
		float visualScale = 6.5f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to ±85. Example: head 100, vehicle body 0 gives clamped 85 and body 15; 85² =
		// 7225 > 2500, so body becomes 32 and netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2_500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted along its bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0;
		float limbAmount = 0;
		// Limb values stay zero while sitting or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			limbAmount = Math.min(1.0f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving needs (|vx| + |vz|) / 2 to reach the threshold and a non-zero limb amount; vx
		// 0.03 and vz 0.01 give 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= getMotionAnimThreshold(entity)
				&& limbAmount != 0;
		software.bernie.geckolib.animation.AnimationState<TermiteTunnelerQueenEntity> state =
				new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		// The head yaw and pitch are passed negated.
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Runs the animation controllers, so the bone transforms read in the walk below reflect
		// this partial tick.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// The 0.01 lift is included in every frame taken after it.
		stack.translate(0, 0.01f, 0);

		LinkedHashMap<String,GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are built relative to this interpolated position, so the stack itself stays
		// entity-relative.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The model frame is dropped if any part of it is not finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limit the walk to the bones that lead to a requested bone.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		// Results are capped at 1024 entries across all roots.
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The returned map is an unmodifiable copy.
		return Map.copyOf(result);
	}

	/**
	 * Recursion stops past depth 128 or at 1024 entries; a null selected set walks every bone, and
	 * a null requested set records every bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String,GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128)
			return;
		if (selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			// Same transform order as the diagnostic in renderRecursively, so both give the same
			// bone position.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The origin and the three unit points are transformed, then the origin is
				// subtracted, so each axis vector carries the bone's rotation and scale; a bone
				// scaled by 2 yields axes of length 2 times the stack scale.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children inherit the bone's transform without its pivot offset.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// popPose in finally keeps the stack balanced, including after the early return inside
			// the child loop.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, TermiteTunnelerQueenEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The previous capture is restored at the end, so a nested actuallyRender cannot leave its
		// capture behind.
		var previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture happens only on the primary pass; alpha comes from the top colour byte, so
			// 0x80FFFFFF gives 128/255 ≈ 0.502.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted after super so that every bone has been sampled; the buffers must then be
			// a BufferSource. Channels come from bytes, so 0xFF8040 gives 1.0, 0.502 and 0.251.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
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
		// With Iris entity buffers and no glow pass, CubeGeometrySupport may draw the whole bone;
		// when it returns false, drawing falls through to the superclass.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Bounds are the baked model's bounds scaled uniformly by 6.5 × preview scale × entity
		// scale; other entity types get three zeros.
		if (raw instanceof TermiteTunnelerQueenEntity entity) {
			double scale = 6.5 * entity.geckoPreviewScale();
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Sets the glow mask only while draw runs, restoring the earlier value even if draw throws.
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
	public void render(TermiteTunnelerQueenEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		var beforeInverse = geckoGroundDrawInverse;
		var beforeOrigin = geckoGroundDrawOrigin;
		try {
			// When debug drawing is on, the starting pose inverse and the interpolated origin plus
			// render offset are kept for renderRecursively.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()),
						net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()),
						net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, TermiteTunnelerQueenEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are drawn only on the primary pass, for bones that AnimationGroundSupport
		// selects.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying the start inverse by the bone pose cancels the camera-relative part of
			// the stack and leaves the bone's offset from the render origin; adding the world
			// origin gives its world position.
			org.joml.Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new org.joml.Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes the mask hides are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport gets the first try; the superclass draws the cube only when it
		// returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
