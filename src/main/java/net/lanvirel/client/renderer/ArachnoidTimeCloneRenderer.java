/*
 * Renders the time-clone entity through GeckoLib at seven times base size, and also gives other
 * client code its animated bone poses and scaled model bounds without drawing anything.
 * geckoRendererBones rebuilds the pose stack the renderer would use (preview scale, sitting yaw,
 * sleeping offset, native scale, rotations), runs the animations, then walks the bone tree to
 * record world-space frames. Three pieces of per-call state steer drawing: a GPU mesh capture that
 * turns vertex output into bone sampling, a glow-mask texture that filters cubes, and an inverse
 * pose with an origin for debug ground markers. Each is saved first and restored in a finally
 * block, so nested calls see their caller's value again afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.lanvirel.entity.layer.ArachnoidTimeCloneLayer;
import net.lanvirel.entity.model.ArachnoidTimeCloneModel;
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

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class ArachnoidTimeCloneRenderer extends GeoEntityRenderer<ArachnoidTimeCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender once a mesh was selected; renderCubesOfBone then samples
     * bone poses instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only while geckoGlowPass runs; when non-null, renderCube drops cubes not visible for
     * this mask and renderCubesOfBone skips the Iris cube path.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the entity's base pose, captured in render only when ground debug drawing is on,
     * and null otherwise.
     */
    private org.joml.Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated world position plus render offset, set and cleared together with the inverse
     * above.
     */
    private Vec3 geckoGroundDrawOrigin;

	public ArachnoidTimeCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ArachnoidTimeCloneModel());
		this.shadowRadius = 8f;
		this.addRenderLayer(new ArachnoidTimeCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(ArachnoidTimeCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's choice; otherwise culling is off and the texture
		// comes from getTextureLocation, not from the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ArachnoidTimeCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pass so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
	    // Reassigned on each call before super.preRender; the same 7 appears in geckoRendererBones
	    // and geckoRendererDefaultBounds, so they must change together.
	    this.scaleHeight = 7f;
	    this.scaleWidth = 7f;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scale is applied only on the first pass so a re-render does not scale twice;
		// exactly 1 skips the call.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
	    super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ArachnoidTimeCloneEntity animatable) {
		// Zero turns off the tip-over rotation the parent applies while the entity dies.
		return 0;
	}

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type gets an empty map.
        if (!(rawEntity instanceof ArachnoidTimeCloneEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 7.0F * entity.geckoPreviewScale();
        // A NaN or infinite preview scale returns nothing rather than filling frames with bad
        // numbers.
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // Riding a living vehicle, the body follows the vehicle and the head stays within 85
        // degrees of it; past 50 degrees the body turns a further fifth of the offset. Example:
        // head 100, vehicle 0 gives clamp 85, body 15 plus 17 = 32, net head yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vB) {
            bodyYaw = Mth.rotLerp(partialTick, vB.yBodyRotO, vB.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeper is shifted against the bed direction by standing eye height minus 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // The age argument is ticks plus the partial tick, so time-based rotations match the
        // frame.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb motion is read only when not sitting and alive; babies swing three times as fast
        // and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            limbAmount = Math.min(1.0F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving means the mean of the absolute X and Z speeds reaches the threshold while the
        // limbs move; velocity (0.1, 0, 0.04) gives 0.07.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
        AnimationState<ArachnoidTimeCloneEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are passed negated, together with the sitting and baby flags.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        // Runs the animations for this partial tick, so the bone transforms read by the walk below
        // are current.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        // This lift is scaled by everything already on the stack and moves every bone frame
        // recorded after it, but not the model frame.
        stack.translate(0.0F, 0.01F, 0.0F);
        // A later bone with the same name overwrites an earlier frame.
        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap();
        // Frames are stack positions added to this interpolated world position.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
        // The walk stops once 1024 frames are stored, so bones in later roots can be left out.
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return java.util.Map.copyOf(result);
    }

    // Walks the bone hierarchy, recording world-space frames; capped at 1024 entries and depth 128.
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // Depth over 128 stops runaway recursion; a bone outside the selected set prunes its whole
        // subtree.
        if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
            return;
        stack.pushPose();
        try {
            // Same order as the debug-marker transform in renderRecursively, so both compute the
            // same pose.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f m = stack.last().pose();
                // Each axis is the image of a unit vector minus the image of the origin, so it
                // carries the bone's rotation and scale; a bone scale of 2 under visual scale 7
                // gives axes of length 14. Frames with a NaN or infinite part are dropped.
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Undoes the pivot offset so child bones start from the bone's frame, not its pivot.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // Popping in finally keeps the stack balanced on early returns and on exceptions.
            stack.popPose();
        }
    }

	@Override
	public void actuallyRender(PoseStack stack, ArachnoidTimeCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// Saved so a nested render puts the outer capture back.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Captures only on the first pass, when a GPU mesh path exists and a render type is
			// given; alpha comes from the top byte of color.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// While the capture is set, the parent walk feeds bone poses to sample instead of
			// writing vertices.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Buffers must be a BufferSource. Colour 0x80FF0000 gives red 1, green 0, blue 0,
			// alpha about 0.502.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F,
						(color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While a GPU mesh capture is active, only bone poses are sampled instead of emitting vertices.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris path is skipped during a glow pass; if it declines the bone, the parent draws
		// it.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Other entity types get three zero extents.
		if (!(raw instanceof ArachnoidTimeCloneEntity entity))
			return new double[3];
		double scale = 7.0D * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The same factor is used on all three axes: preview 1 and native 1.5 give 10.5.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask holds only while draw runs and the previous mask returns even if draw throws, so
	 * passes can nest.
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
	public void render(ArachnoidTimeCloneEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		org.joml.Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// The inverse of the incoming pose lets renderRecursively turn bone poses back into
			// offsets from the entity origin.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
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
	public void renderRecursively(PoseStack stack, ArachnoidTimeCloneEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial,
			int light, int overlay, int colour) {
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack lets the bone transform run without touching the stack used for
			// drawing.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse base times bone pose gives the bone pivot relative to the entity, and adding
			// the stored origin gives world coordinates.
			org.joml.Vector3f point = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes the mask hides are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// The parent draws the cube only when CubeGeometrySupport.render returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
