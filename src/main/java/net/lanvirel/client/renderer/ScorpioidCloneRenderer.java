/*
 * Renders the scorpioid clone with GeckoLib at 0.8 scale, translucent unless invisible. It also
 * provides world-space bone frames and default bounds to outside callers. geckoRendererBones
 * rebuilds the animated pose without drawing: it replays the sitting, sleeping, yaw and scale
 * steps, runs the model's animations, then walks the bone tree. During drawing, render,
 * actuallyRender and geckoGlowPass set instance fields for the length of the call and restore the
 * earlier values in finally blocks. renderRecursively, renderCubesOfBone and renderCube read those
 * fields to choose between ground debug markers, mesh capture, glow filtering, custom cube
 * geometry or GeckoLib's default drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidCloneEntity;
import net.lanvirel.entity.model.ScorpioidCloneModel;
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

public class ScorpioidCloneRenderer extends GeoEntityRenderer<ScorpioidCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Capture for the current actuallyRender call; while non-null, bone cubes are sampled into it
	 * instead of being drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Texture of an active glow pass; while non-null, cubes are filtered by GlowMaskSupport and
	 * CubeGeometrySupport.renderBone is bypassed.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, set only while ground debug drawing is enabled, so bone
	 * matrices can be mapped back relative to that entry pose.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with geckoGroundDrawInverse to turn
	 * that relative point into world coordinates.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public ScorpioidCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpioidCloneModel());
		this.shadowRadius = 0.5f;
	}

	@Override
	public RenderType getRenderType(ScorpioidCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the inherited render type; otherwise the texture comes from
		// getTextureLocation and the texture argument is not used.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpioidCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden on every frame, so these two bones are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 0.8 factor appears in geckoRendererBones and geckoRendererDefaultBounds, which
		// keeps frames and bounds in line with the drawn size.
		this.scaleHeight = 0.8f;
		this.scaleWidth = 0.8f;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scale is applied on the first pass only, not on rerenders.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ScorpioidCloneEntity entityLivingBaseIn) {
		// Zero keeps a dying clone from tipping sideways during the death animation.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types yield an empty map.
		if (!(rawEntity instanceof ScorpioidCloneEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// With preview scale 1.5 this gives 1.2; a NaN or infinite scale ends the method with an
		// empty map.
		float visualScale = 0.8f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head stays within 85
		// degrees of it; past 50 degrees (2500 is 50 squared) the body turns a further 20 percent
		// toward the head. Example: head 100, vehicle 0 gives clamped 85, body 15, then body 32,
		// and a net head yaw of 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) {
				bodyYaw += clamped * 0.2f;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				// Shifts the model back along the bed direction by the standing eye height minus
				// 0.1.
				stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);

		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb motion is read only when the entity is alive and not sitting; babies swing three
		// times as fast and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3f;
			}
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Average of the horizontal speed parts, e.g. velocity (0.02, 0, 0.04) gives 0.03,
		// compared with the motion threshold; still limbs never count as moving.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity)
				&& limbAmount != 0f;
		// State built like GeckoLib's draw path, with head yaw and pitch negated, so
		// handleAnimations poses the bones as they would be drawn.
		AnimationState<ScorpioidCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);

		stack.translate(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The stack holds only entity-relative transforms, so every frame is offset from this
		// interpolated position.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null requested set records every bone, and a null selected set prunes nothing;
		// otherwise only the selected hierarchy is walked.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap spans all roots, not just each tree.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Walks the bone tree, recording world-space frames of requested bones (capped at 1024 entries and depth 128).
	private static void geckoRendererWalk(
			PoseStack stack,
			GeoBone bone,
			Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result,
			int depth,
			Set<String> requested,
			Set<?> selected) {
		// Returning here skips the whole subtree, including for bones outside the selected
		// hierarchy.
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		// The pop in finally keeps the shared stack balanced even when a child throws.
		stack.pushPose();
		try {
			// Same transform order as GeckoLib's bone rendering, so each frame matches the drawn
			// bone's pivot.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Axes are image points minus the origin image, so they keep rotation and scale
				// but drop translation.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are walked with this bone's transform still pushed, so their frames include
			// every parent transform.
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
	public void actuallyRender(PoseStack stack, ScorpioidCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// The outer capture is saved and cleared here, then restored in finally, so a nested
		// render cannot reuse or leak it.
		AnimatedWorldMesh.Capture previous = gpuCapture; gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Alpha is the top byte of the ARGB colour, e.g. 0x80FFFFFF gives 128/255, about
				// 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// While gpuCapture is set, the inherited walk reaches renderCubesOfBone, which samples
			// bones instead of emitting vertices.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted only after every bone is sampled; the cast requires buffers to be a
			// MultiBufferSource.BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
		} finally { gpuCapture = previous; }
	}
	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null)
			gpuCapture.sample(bone, stack);
		else if (!AnimatedWorldMesh.usesIrisEntityBuffers() || geckoGlowMask != null || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ScorpioidCloneEntity entity) {
			// Bounds scale is 0.8 times the preview scale times the entity scale, the same on all
			// three axes; other entities get a zero array.
			double scale=0.8*entity.geckoPreviewScale();
			BakedGeoModel model=getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),scale*entity.getScale(),scale*entity.getScale(),scale*entity.getScale());
		}
		return new double[3];
	}
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The mask is set only while draw runs and restored even if it throws, so a nested pass
		// leaves the outer mask intact.
		ResourceLocation before=this.geckoGlowMask; try { this.geckoGlowMask=texture; draw.run(); } finally { this.geckoGlowMask=before; }
	}
	@Override
	public void render(ScorpioidCloneEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f before = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// Null fields here make renderRecursively skip its debug markers.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partial, stack, buffers, light);
		} finally {
			geckoGroundDrawInverse = before;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}
	@Override
	public void renderRecursively(PoseStack stack, ScorpioidCloneEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
			float partial, int light, int overlay, int colour) {
		// A separate stack repeats the bone transforms so the drawing stack is untouched.
		// Multiplying by the stored inverse gives the bone pivot relative to the pose at render
		// entry, which is then added to the stored origin.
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
		// In a glow pass, cubes that are not visible for the mask are skipped; a true result from
		// CubeGeometrySupport.render means the cube is already drawn.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
