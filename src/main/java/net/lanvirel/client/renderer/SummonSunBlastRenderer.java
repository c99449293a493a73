/*
 * Renders the summon sun blast entity through GeckoLib with a no-cull cutout texture and a uniform
 * scale built from a procedure value and a preview scale. It also gives other code per-bone
 * world-space frames and default bounds. Three optional paths are driven by instance fields that
 * are set for the length of one call and restored in a finally block: a GPU mesh capture during
 * actuallyRender, a glow mask during geckoGlowPass, and ground debug matrices during render.
 * geckoRendererBones replays the pose pipeline on a fresh PoseStack outside any render pass and
 * walks the bones recursively, with caps on entry count and depth.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.SummonSunBlastEntity;
import net.lanvirel.entity.model.SummonSunBlastModel;
import net.lanvirel.procedures.SummonSunBlastEntityVisualScaleProcedure;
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

public class SummonSunBlastRenderer extends GeoEntityRenderer<SummonSunBlastEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while it is set,
	 * renderCubesOfBone samples each bone into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass; while non-null, renderCube drops cubes that are not visible
	 * under this mask, and renderCubesOfBone skips the Iris geometry path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at the start of render, paired with the interpolated origin
	 * below, so renderRecursively can turn a bone pose into a world position for debug markers;
	 * both are null when debug drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public SummonSunBlastRenderer(EntityRendererProvider.Context context) {
		super(context, new SummonSunBlastModel());
		this.shadowRadius = 0;
	}

	@Override
	public RenderType getRenderType(SummonSunBlastEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Visible entities ignore the texture argument and use a cutout, no-cull type on the
		// entity's own texture.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, SummonSunBlastEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hides these helper bones so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		{
			float _scaleVal = (float) SummonSunBlastEntityVisualScaleProcedure.execute(animatable);
			// The same procedure value goes to both scale fields, which the GeckoLib preRender
			// then applies.
			this.scaleHeight = _scaleVal;
			this.scaleWidth = _scaleVal;
		}
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so re-render passes do not multiply
		// it again; a value of 1.0 is skipped as a no-op.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof SummonSunBlastEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = (float) SummonSunBlastEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		// A NaN or infinite scale from the procedure or the preview returns nothing rather than
		// frames made of non-finite numbers.
		if (!java.lang.Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85. Past 50 degrees (2500 = 50²) the body turns a further 20%. Example: head
		// 100, vehicle 0 gives clamped 85 and body 15, then 15 + 17 = 32, so net head yaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingVehicle) {
			bodyYaw = Mth.rotLerp(partialTick, livingVehicle.yBodyRotO, livingVehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted back along the bed direction by its standing eye
				// height minus 0.1.
				float offset = (entity.getEyeHeight(Pose.STANDING) - 0.1f);
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0.0f;
		float limbAmount = 0.0f;
		// Limb values stay zero while sitting or dead. A baby's swing is tripled, and the amount
		// is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbAmount > 1f)
				limbAmount = 1f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| velocity reaches the threshold while limbs are
		// swinging. For example, velocity (0.03, 0, 0.01) gives 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= getMotionAnimThreshold(entity) && limbAmount != 0;

		AnimationState<SummonSunBlastEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// handleAnimations writes the current animation transforms onto the baked model's bones,
		// and the walk below reads those transforms.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// Small Y offset matching the rendered model.
		stack.translate(0.0f, 0.01f, 0.0f);

		java.util.Map<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// The interpolated entity position is added to every model-space point to give world
		// coordinates.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Bones outside the selected hierarchy are pruned from the walk, and only bones named in
		// the request get a frame.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The result is capped at 1024 entries in total across all roots.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Applies the bone transforms in GeckoLib's order. A null request records every visited bone,
	 * and a null selection prunes nothing; recursion stops past depth 128 or at 1024 entries.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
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
				Vector3f p = m.transformPosition(new Vector3f());
				// Each axis is a transformed unit point minus the transformed origin, so it
				// carries both rotation and scale: a bone scaled by 2 yields an x axis of length
				// 2.
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Leaving the pivot before descending lets each child start from this bone's
			// transformed position, as in the render walk.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the shared stack balanced even if a child throws.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SummonSunBlastEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved and restored, so a nested or failing call cannot leave a
		// stale capture that would suppress later vertex output.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture is tried only on the first pass. Alpha comes from the top byte of the
			// colour, so 0x80 gives about 0.502.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// super has by now sampled every bone into the capture. The ARGB colour is unpacked
			// into components, and buffers must be a BufferSource for this cast.
			if (gpuCapture != null)
				gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xff) / 255.0f, ((color >> 8) & 0xff) / 255.0f, (color & 0xff) / 255.0f,
						(color >>> 24) / 255.0f);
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
		// The Iris path runs only outside a glow pass; if CubeGeometrySupport does not draw the
		// bone, the default cube rendering runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SummonSunBlastEntity entity) {
			double scale = SummonSunBlastEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			// Model bounds are scaled uniformly by the procedure value, the preview scale and the
			// native scale; any other entity type gets three zeros.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Runs the draw with this mask active and restores the previous mask even if the draw throws,
	 * so nested passes return to the outer mask.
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
	public void render(SummonSunBlastEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse of the pose matrix at entry, plus the interpolated position with the
				// render offset, lets a bone matrix be mapped back to world space.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, SummonSunBlastEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// On the first pass only, the bone's own transform is applied to a copy of the current
		// pose and multiplied by the entry inverse to get an offset from the render origin. Adding
		// that offset to the stored origin gives the marker's world position.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			net.minecraft.world.phys.Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes that are hidden by the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport may draw the cube itself; the default drawing is used only when it
		// does not.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
