/*
 * Renders the entity with GeckoLib at 1.5 times its size and reports each bone's world-space frame
 * and default bounds to outside callers without drawing anything. During a draw, bone cubes can be
 * captured into a GPU mesh, filtered by a glow mask, or handed to custom cube geometry. Three
 * pieces of per-draw state (the capture, the glow mask and the ground-debug pair) are set around a
 * call and restored in a finally block, so a nested render sees its own values and leaves the
 * outer ones intact. `render` sets the debug pair before GeckoLib calls `preRender`,
 * `actuallyRender`, `renderRecursively`, `renderCubesOfBone` and `renderCube`.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.RushScareEntity;
import net.lanvirel.entity.layer.RushScareLayer;
import net.lanvirel.entity.model.RushScareModel;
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

public class RushScareRenderer extends GeoEntityRenderer<RushScareEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside `actuallyRender` when a mesh was selected. While it is set, bones are
	 * sampled into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only while `geckoGlowPass` runs its draw. It hides cubes outside the mask and turns
	 * off the Iris whole-bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at `render` entry, set only when ground debug drawing is on. It turns
	 * bone matrices back into offsets from that pose.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset; the world anchor for those offsets.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public RushScareRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new RushScareModel());
		this.shadowRadius = 3F;

		addRenderLayer(new RushScareLayer(this));
	}

	/**
	 * Invisible entities keep the base render type. Otherwise the entity's own texture is used and
	 * the passed `texture` is ignored.
	 */
	@Override
	public RenderType getRenderType(RushScareEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);

		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, RushScareEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
			 VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			 int colour) {

		// Hide the hitbox and name tag helper bones
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// Feeds the base renderer's width and height scale fields, so a draw always uses 1.5
		// regardless of earlier values.
		float scale = 1.5F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float geckoPreviewScale = animatable.geckoPreviewScale();
		// The preview factor is skipped on re-renders so it is applied once per draw. A value of
		// exactly 1 needs no multiply.
		if (!isReRender && geckoPreviewScale != 1.0F)
			poseStack.scale(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/**
	 * Repeats the draw's transform chain (scale, yaw, sleep offset, rotations, animation) on a
	 * fresh stack and collects bone frames without drawing. Another entity type or a non-finite
	 * scale yields an empty map.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof RushScareEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Same 1.5 base and preview factor that `preRender` applies during a real draw.
		float visualScale = 1.5F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean sit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;

		// When riding, the body yaw follows the vehicle, and the head's offset from it is clamped
		// to ±85. Past 50 degrees (2500 is 50 squared) the body turns a further fifth of that
		// offset. Example: head 100, vehicle 0 gives wrapped 85, body 15, then 15 + 17 = 32, so
		// net head yaw is 68.
		if (sit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float wrappedYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - wrappedYaw;
			if (wrappedYaw * wrappedYaw > 2500.0F)
				bodyYaw += wrappedYaw * 0.2F;

			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping entity is shifted opposite the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bedDirection.getStepX() * eyeHeight, 0.0F, -bedDirection.getStepZ() * eyeHeight);
			}
		}

		float scale = entity.getScale();
		stack.scale(scale, scale, scale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, scale);
		float limbSwing = 0F;
		float limbSwingAmount = 0F;
		// Limb swing stays zero when riding or dead. Babies swing three times faster, and the
		// amount is capped at 1.
		if (!sit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3F;
			limbSwingAmount = Math.min(1F, limbSwingAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 delta = entity.getDeltaMovement();
		// The entity counts as moving when the mean of |dx| and |dz| reaches the threshold and
		// swing is nonzero. Example: dx 0.02, dz 0.01 gives 0.015.
		boolean moving = (float) (Math.abs(delta.x) + Math.abs(delta.z)) / 2F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<RushScareEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(sit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState, partialTick);
		stack.translate(0F, 0.01F, 0F);
		Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		Vec3 entityOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The whole-model frame is stored under its own key only when all of its values are
		// finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, entityOrigin);
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk skips any bone not in `required`, so unrequested branches cost nothing.
		Set<GeoBone> required = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Total frames are capped at 1024, matching the check inside the walk.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, entityOrigin, frames, 0, requested, required);
		}
		return Map.copyOf(frames);
	}

	/**
	 * Applies each bone's translate, pivot, rotate and scale steps on the shared stack and records
	 * a frame for requested bones, or every bone when `requested` is null. A null `required`
	 * disables pruning. Depth stops past 128, and the finally block pops the stack even on an
	 * early return.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requested, Set<?> required) {
		if (frames.size() >= 1024 || depth > 128 || required != null && !required.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f matrix = stack.last().pose();
				// The frame origin is the transformed zero point. Each axis is a transformed unit
				// vector minus that point, so it carries the bone's rotation and scale. Example: a
				// pure doubling matrix gives the x axis (2,0,0).
				Vector3f p = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = matrix.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = matrix.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// Moves back from the pivot before the children so they stack on the bone's transform,
			// as in the normal render.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, frames, depth + 1, requested, required);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, RushScareEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, boolean rerender, float partial, int light, int overlay, int color) {
		// The previous capture is saved and cleared so a nested render starts without one. It is
		// restored in the finally block.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!rerender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Only the first pass tries a mesh, with alpha taken from the top byte of the ARGB
				// `color`.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, buffer, rerender, partial, light, overlay, color);
			// Bones were sampled during `super.actuallyRender`, so the mesh is submitted
			// afterwards with the colour unpacked. Example: 0x80FF0000 gives red 1, green 0, blue
			// 0 and alpha 128/255. `buffers` must be a `BufferSource` for the cast.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, (color >>> 24) / 255F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The whole-bone geometry path is used only with Iris entity buffers and outside a glow
		// pass. A false return falls through to the default cube loop.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, buffer, light, overlay, color))
			return;

		super.renderCubesOfBone(stack, bone, buffer, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Model bounds are scaled evenly by 1.5 × preview scale × entity scale. Any other entity
		// gets three zeros.
		return rawEntity instanceof RushScareEntity entity ? ModelBoundsSupport.scaled(ModelBoundsSupport.model(getGeoModel().getBakedModel(getGeoModel().getModelResource(entity))), 1.5 * entity.geckoPreviewScale() * entity.getScale(), 1.5 * entity.geckoPreviewScale() * entity.getScale(), 1.5 * entity.geckoPreviewScale() * entity.getScale()) : new double[3];
	}

	/**
	 * The mask covers only `draw`. The finally block restores the outer mask even if `draw`
	 * throws, so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation maskTexture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = maskTexture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void render(RushScareEntity entity, float yaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f previousInverse = geckoGroundDrawInverse;
		Vec3 previousOrigin = geckoGroundDrawOrigin;
		try {
			// When debug is off, both fields are cleared so an outer render's values can't leak
			// into this one.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partialTick, stack, buffers, light);
		} finally {
			geckoGroundDrawInverse = previousInverse;
			geckoGroundDrawOrigin = previousOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, RushScareEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, boolean rerender, float partialTick, int light, int overlay, int colour) {
		// Runs only on the first pass, only for marked bones, and only when debug state was set.
		// The pose is copied into a separate stack so the real stack is left untouched.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack drawStack = new PoseStack();
			drawStack.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(drawStack, bone);
			RenderUtil.translateToPivotPoint(drawStack, bone);
			RenderUtil.rotateMatrixAroundBone(drawStack, bone);
			RenderUtil.scaleMatrixForBone(drawStack, bone);
			// Multiplying by the entry inverse gives the bone pivot relative to the render's
			// starting pose. Adding the origin places it in world space.
			Vector3f pivot = new Matrix4f(geckoGroundDrawInverse).mul(drawStack.last().pose()).transformPosition(new Vector3f());
			Vec3 absolute = geckoGroundDrawOrigin.add(pivot.x, pivot.y, pivot.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), absolute.x, absolute.y, absolute.z, partialTick);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, buffer, rerender, partialTick, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int light, int overlay, int color) {
		// During a glow pass, cubes not visible in the mask are dropped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;

		// Custom cube geometry gets the first chance to draw. The default cube render runs only if
		// it declines.
		if (CubeGeometrySupport.render(cube, stack, buffer, light, overlay, color))
			return;

		super.renderCube(stack, cube, buffer, light, overlay, color);
	}
}
