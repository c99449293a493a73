/*
 * Draws the spider matriarch through GeckoLib at fifteen times model scale, and gives other code
 * per-bone world-space frames and default bounds through the two source interfaces.
 * geckoRendererBones rebuilds the draw-time pose and animation state on a fresh PoseStack without
 * drawing, then walks the bone tree and records an origin and three axis vectors for each bone.
 * While drawing, actuallyRender may route cube output into a GPU mesh capture, geckoGlowPass
 * limits cubes to a glow mask, and render records an inverse pose so that renderRecursively can
 * place ground debug markers. All four per-draw fields are saved and restored in finally blocks,
 * so nested or failing calls leave the earlier value in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderMatriarchEntity;
import net.lanvirel.entity.layer.SpiderMatriarchLayer;
import net.lanvirel.entity.model.SpiderMatriarchModel;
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

public class SpiderMatriarchRenderer extends GeoEntityRenderer<SpiderMatriarchEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while set, renderCube drops cubes the mask hides
	 * and renderCubesOfBone skips CubeGeometrySupport.renderBone.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the incoming entity pose, kept only while ground debug drawing is enabled; null
	 * turns markers off in renderRecursively.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * World position that the pose inverted above corresponds to: interpolated entity position
	 * plus render offset.
	 */
	private Vec3 geckoGroundDrawOrigin;
	public SpiderMatriarchRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMatriarchModel());
		this.shadowRadius = 2;
		this.addRenderLayer(new SpiderMatriarchLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMatriarchEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; visible ones use a cutout type without
		// face culling, so back faces are drawn as well.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}
	
	@Override
	public void preRender(PoseStack poseStack, SpiderMatriarchEntity animatable, BakedGeoModel model, 
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// Reset to 15 on every call; geckoRendererBones and geckoRendererDefaultBounds repeat the
		// factor 15 themselves, so all three must change together.
		this.scaleHeight = 15f;
		this.scaleWidth = 15f;
		float geckoPreviewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so re-render passes do not multiply
		// it in again (0.5 would otherwise become 0.25).
		if (!isReRender && geckoPreviewScale != 1.0f)
			poseStack.scale(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMatriarchEntity animatable) {
		// Zero maximum death rotation keeps the body from tipping over while dying.
		return 0;
	}

	/**
	 * Replays the draw transform chain on a new PoseStack (preview and 15x scale, sleeping offset,
	 * entity scale, the overridden rotations) and runs a full animation update for the entity's
	 * instance, then returns an immutable map from bone name, plus MODEL_FRAME, to world-space
	 * frame. Entities of another type or a non-finite scale give an empty map.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderMatriarchEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		var scale = 15f * entity.geckoPreviewScale();
		// A NaN or infinite scale would spoil every frame, so nothing is reported.
		if (!Float.isFinite(scale))
			return Map.of();
		stack.scale(scale, scale, scale);
	
		// Riding counts as sitting: it zeroes the limb swing below and sets the sit flag in the
		// model data.
		boolean isShaking = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living mount, body yaw follows the mount and the head is clamped to 85 degrees
		// either side; past 50 degrees (2500 is 50 squared) the body turns a fifth of the offset
		// toward the head. Example: head 70 degrees off the mount gives body = head − 70 + 14, so
		// net head yaw 56.
		if (isShaking && entity.getVehicle() instanceof LivingEntity living) {
			bodyYaw = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
			float clampedHeadYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedHeadYaw;
			if (clampedHeadYaw * clampedHeadYaw > 2500.0F)
				bodyYaw += clampedHeadYaw * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		
		final boolean shouldSit = isShaking;
		// Sleeping entities shift against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirecton = entity.getBedOrientation();
			if (bedDirecton != null) {
				float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bedDirecton.getStepX() * eyePosOffset, 0.0F, -bedDirecton.getStepZ() * eyePosOffset);
			}
		}

		float ageInTicks = entity.tickCount + partialTick;
		float s = entity.getScale();
		stack.scale(s, s, s);
		applyRotations(entity, stack, ageInTicks, bodyYaw, partialTick, s);
		
		float limbSwing = 0.0f;
		float limbSwingAmount = 0.0f;
		// Limb swing stays zero while riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!(isShaking) && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3F;
			if (limbSwingAmount > 1F)
				limbSwingAmount = 1F;
		}
		
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		
		Vec3 deltaMovement = entity.getDeltaMovement();
		// Mean of |dx| and |dz|, e.g. dx 0.2 and dz −0.1 give 0.15; moving also needs a nonzero
		// limb swing amount.
		float horizontalDeltaMovement = (float) (Math.abs(deltaMovement.x) + Math.abs(deltaMovement.z)) / 2f;
		boolean isMoving = horizontalDeltaMovement >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<SpiderMatriarchEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		
		long instanceId = this.getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are stored negated in the model data.
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		this.getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are added to this interpolated position to give world coordinates; unlike
		// render, it does not include getRenderOffset.
		Vec3 renderOffset = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, renderOffset);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// The walk descends only through bones in selected and records only names in requested; a
		// null set turns that filter off.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			// The 1024-entry cap bounds the output size and is checked again inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, bone, renderOffset, result, 0, requested, selected);
		}
		// Map.copyOf makes the result immutable and does not keep the LinkedHashMap insertion
		// order.
		return Map.copyOf(result);
	}

	/**
	 * Recursion stops past depth 128. The pose is pushed here and popped in finally, so each
	 * sibling starts from its parent's matrix even if a call throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 renderOffset,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Images of the origin and unit axes; subtracting the origin gives axis vectors
				// whose length carries the accumulated scale, e.g. 15 at preview and entity scale
				// 1 with unscaled bones.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(renderOffset.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children start from this bone's transform with the pivot translation removed.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, renderOffset, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * The entity may replace the vanilla body yaw here; drawing and bone export both reach it
	 * through applyRotations.
	 */
	private float ultimateVisualYaw(SpiderMatriarchEntity entity, float partialTick, float vanillaYaw) {
		float sampledYaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return sampledYaw;
	}

	@Override
	protected void applyRotations(SpiderMatriarchEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float scale) {
		// geckoRendererBones calls this override as well, so exported frames turn with the same
		// yaw as the drawn model.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, scale);
	}
	
	@Override
	public void actuallyRender(PoseStack poseStack, SpiderMatriarchEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// The previous capture is saved so a nested actuallyRender gets its own capture and the
		// outer one is restored.
		var previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture only on the first pass; alpha comes from the top byte of the ARGB colour,
			// e.g. 0x80 gives 128/255 ≈ 0.502.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				var mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255f);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// super has walked the bones into the capture instead of drawing them; the ARGB colour
			// is unpacked here, e.g. 0xFF336699 gives 0.2, 0.4, 0.6 and alpha 1.0. The cast needs
			// bufferSource to be a BufferSource.
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 255) / 255f, ((colour >> 8) & 255) / 255f, (colour & 255) / 255f,
						(colour >>> 24) / 255f);
			}
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		// A capture replaces cube drawing for the whole bone.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and no glow mask, CubeGeometrySupport may draw the whole bone;
		// if it returns false, drawing falls through to the default.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		// Any other entity type gets three zero bounds.
		if (!(entity instanceof SpiderMatriarchEntity actual))
			return new double[3];
		double scale = 15.0 * actual.geckoPreviewScale();
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(actual));
		// One factor for all three axes, 15 × preview scale × entity scale; e.g. preview 0.5 and
		// entity scale 2 give 15.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * actual.getScale(), scale * actual.getScale(), scale * actual.getScale());
	}
	/**
	 * Runs pass with the mask in effect for renderCube, and restores the earlier mask even if pass
	 * throws, so nested passes work.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable pass) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void render(SpiderMatriarchEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource source, int light) {
		Matrix4f previousInverse = this.geckoGroundDrawInverse;
		Vec3 previousOrigin = this.geckoGroundDrawOrigin;
		try {
			// The inverse of the incoming pose, together with the world origin, lets
			// renderRecursively turn a bone's pose into an offset from the entity's drawn
			// position.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partialTick, poseStack, source, light);
		} finally {
			this.geckoGroundDrawInverse = previousInverse;
			this.geckoGroundDrawOrigin = previousOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, SpiderMatriarchEntity animatable, GeoBone bone,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers only on the first pass, with debug drawing on, for bones the support marks; the
		// copied pose gets the bone transform without removing the pivot, so the transformed
		// origin is the bone's pivot point.
		if (!isReRender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack dispatchPose = new PoseStack();
			dispatchPose.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(dispatchPose, bone);
			RenderUtil.translateToPivotPoint(dispatchPose, bone);
			RenderUtil.rotateMatrixAroundBone(dispatchPose, bone);
			RenderUtil.scaleMatrixForBone(dispatchPose, bone);
			Vector3f local = new Matrix4f(this.geckoGroundDrawInverse).mul(dispatchPose.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(local.x, local.y, local.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
				partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes the mask hides are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport may draw the cube itself; if it returns false, the default GeckoLib
		// path draws it.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
