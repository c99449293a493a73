/*
 * Draws the silverfish spectre with GeckoLib and also gives other client code a world-space frame
 * for each bone and default model bounds. geckoRendererBones rebuilds the pose a normal draw would
 * use on a fresh PoseStack: visual and preview scale, riding yaw, the sleeping offset, rotations
 * and animation state. It then walks the baked bone tree, recording an origin and three axis
 * vectors per bone. During a draw, actuallyRender may open a GPU mesh capture that
 * renderCubesOfBone fills instead of emitting vertices. render and geckoGlowPass set per-call
 * fields for debug ground markers and glow-mask filtering, each restored in a finally block.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SilverfishSpectreEntity;
import net.lanvirel.entity.model.SilverfishSpectreModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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

import org.jetbrains.annotations.Nullable;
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

public class SilverfishSpectreRenderer
        extends GeoEntityRenderer<SilverfishSpectreEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Capture open for the current actuallyRender call; while it is non-null, bones are sampled
	 * into it rather than drawn as cubes.
	 */
	@Nullable
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Texture whose glow mask filters cubes while geckoGlowPass runs; null outside such a pass.
	 */
	@Nullable
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	public SilverfishSpectreRenderer(EntityRendererProvider.Context context) {
		super(context, new SilverfishSpectreModel());

		this.shadowRadius = 0.0F;
	}

	@Override
	public net.minecraft.client.renderer.RenderType getRenderType(
	        SilverfishSpectreEntity animatable,
	        net.minecraft.resources.ResourceLocation texture,
	        @org.jetbrains.annotations.Nullable net.minecraft.client.renderer.MultiBufferSource bufferSource,
	        float partialTick) {

		// Invisible entities keep GeckoLib's default type; visible ones use a cutout type without
		// face culling, so both sides of each face are drawn.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return net.minecraft.client.renderer.RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
    public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, SilverfishSpectreEntity animatable, BakedGeoModel model,
            net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
		// Both helper bones are hidden before each draw so they never appear as geometry.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(animatable);
		this.scaleWidth = scale;
        this.scaleHeight = scale;

        float previewScale = animatable.geckoPreviewScale();
		// Preview scale is applied only on a first pass, and skipped at 1.0 where it would leave
		// the stack unchanged.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}

		super.preRender(poseStack, animatable, model, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

	@Override
    protected float getDeathMaxRotation(SilverfishSpectreEntity animatable) {
        // Zero removes the tip-over rotation that GeckoLib otherwise applies while the entity is
        // dying.
        return 0f;
    }

	/**
	 * Returns an empty map for other entity types or a non-finite scale; otherwise the frames come
	 * in insertion order, capped at 1024, as an unmodifiable copy.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SilverfishSpectreEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// Combined scale, for example a visual scale of 2 and a preview scale of 0.5 gives 1; NaN
		// or infinity stops here before reaching any matrix.
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body takes the vehicle's yaw and the head offset is clamped to
		// ±85°. Head 100° over body 0° clamps to 85, so body becomes 15; 85² exceeds 2500 (offset
		// over 50°), which adds 17 for a body of 32 and leaves netHeadYaw at 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			netHeadYaw = headYaw - bodyYaw;
			float clamped = Mth.clamp(Mth.wrapDegrees(netHeadYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This calls the override below, so bone frames use the same yaw choice as a drawn frame.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb values stay zero while riding or dead; a baby's swing runs three times faster, and
        // the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) {
                limbSwing *= 3.0F;
            }
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving needs the average of absolute x and z speed at or above the threshold and a
		// non-zero limb amount; velocity (0.1, y, 0.05) averages 0.075.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity)
				&& limbAmount != 0.0F;
		AnimationState<SilverfishSpectreEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Animations are evaluated here, so the baked bones hold this partial tick's rotations and
		// positions before the walk reads them.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated entity position; each matrix result is an offset added to it.
		Vec3 origin = new Vec3(
			Mth.lerp(partialTick, entity.xOld, x),
			Mth.lerp(partialTick, entity.yOld, y),
			Mth.lerp(partialTick, entity.zOld, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// Narrows the walk to the named bones and their hierarchy; the walk treats a null value
		// for either set as no filter.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
			sourceModel.topLevelBones(),
			requested,
			GeoBone::getName,
			GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that applies each bone's GeckoLib transform, records its frame if
	 * requested, then recurses into the children. It stops at 1024 entries or past depth 128, and
	 * skips any bone outside selected together with its subtree.
	 */
	private static void geckoRendererWalk(
			PoseStack stack,
			GeoBone bone,
			Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result,
			int depth,
			@Nullable Set<String> requested,
			@Nullable Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone)) {
			return;
		}
		// Push and pop in try/finally keep the shared stack balanced even when a child returns
		// early or throws.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// Each axis is the image of a unit point minus the image of the origin, so it
				// carries rotation and scale but no translation; a bone scaled by 2 yields an x
				// axis of length 2.
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
					origin.add(p.x, p.y, p.z),
					new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
					new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
					new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Undoes the pivot translation before the children are visited, so each child starts
			// from this bone's position and rotation without its pivot offset.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	/**
	 * Returns the vanilla yaw while geckoAwcActive is true; otherwise the entity samples a yaw and
	 * is given the vanilla one as input.
	 */
	private float ultimateVisualYaw(SilverfishSpectreEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive()) {
			return vanillaYaw;
		}
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SilverfishSpectreEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick,
				nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, SilverfishSpectreEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, @Nullable VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// The previous capture is restored in finally, so a nested or failing call never leaves
		// its own capture in place.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture is tried only on a first pass with a render type; alpha is the top byte of
			// the packed ARGB colour, so 0x80FFFFFF gives 128/255.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh =
                        AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null) {
					// The flag records whether the type equals the translucent entity type for
					// this texture.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// super has filled the capture through renderCubesOfBone; buffers is cast to
			// BufferSource, so the caller must pass one when a capture is open.
			if (gpuCapture != null) {
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
            }
        } finally {
            gpuCapture = previous;
        }
    }

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone,
			@Nullable VertexConsumer vertices,
			int light,
			int overlay,
			int color) {
		// With an open capture the bone is sampled, and no cubes are emitted.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The whole-bone path runs only when usesIrisEntityBuffers is true and no glow mask is
		// set; if renderBone returns false the normal path runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SilverfishSpectreEntity entity) {
			double scale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Runs draw with texture as the active glow mask, which renderCube uses to skip cubes, and
	 * restores the prior mask even if draw throws.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	/**
	 * Inverse of the entry pose and the interpolated origin; set only while debug ground drawing
	 * is on for the current render call.
	 */
	@Nullable
	private Matrix4f geckoGroundDrawInverse;
	@Nullable
	private Vec3 geckoGroundDrawOrigin;

	@Override
	public void render(
			SilverfishSpectreEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the entry pose lets renderRecursively turn a bone's pose matrix back
				// into an offset from the entity's origin.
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
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void renderRecursively(PoseStack stack, SilverfishSpectreEntity entity, GeoBone bone, net.minecraft.client.renderer.RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// The bone transform is rebuilt on a copy of the current pose, multiplied by the entry
		// inverse to strip everything applied before render, then added to the origin.
		if (!rerender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int colour) {
		// Inside a glow pass, cubes that GlowMaskSupport reports as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// CubeGeometrySupport may draw the cube itself; true means GeckoLib's default cube drawing
		// is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, colour)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, colour);
	}

}
