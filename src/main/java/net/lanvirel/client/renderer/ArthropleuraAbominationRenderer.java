/*
 * Renders the arthropleura entity through GeckoLib at three times model size, and also gives other
 * code its posed bone frames and default bounds through the two source interfaces.
 * geckoRendererBones builds the same pose a draw would (preview scale, sleeping offset, native
 * scale, rotations and animation state) without drawing anything, then walks the bone tree to
 * record each bone's world position and axes. During a real draw, three pieces of state are saved
 * on entry and restored on exit. gpuCapture diverts cube drawing into an animated mesh capture,
 * geckoGlowMask filters cubes during a glow pass, and the ground-draw matrix and origin feed the
 * debug bone markers.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.lanvirel.entity.model.ArthropleuraAbominationModel;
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

public class ArthropleuraAbominationRenderer extends GeoEntityRenderer<ArthropleuraAbominationEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Set only inside actuallyRender; while it is non-null, renderCubesOfBone samples each bone's
     * transform instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; then renderCube drops cubes the mask hides, and
	 * renderCubesOfBone skips the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, set only while ground debug drawing is on, so a
	 * bone matrix can be turned back into an offset from the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset; that offset is added to it to give a world
	 * point.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public ArthropleuraAbominationRenderer(EntityRendererProvider.Context context) {
		super(context, new ArthropleuraAbominationModel());
		this.shadowRadius = 0.9f;
	}

	@Override
	public RenderType getRenderType(ArthropleuraAbominationEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep the parent's render type; all others draw as cutout with no
        // backface culling.
        if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

	@Override
	public void preRender(PoseStack poseStack, ArthropleuraAbominationEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden so they never draw.
		model.getBone("hitbox").ifPresent(v -> v.setHidden(true));
		model.getBone("tag_name").ifPresent(v -> v.setHidden(true));
		this.scaleHeight = 3.0F;
		this.scaleWidth = 3.0F;
        float previewScale = animatable.geckoPreviewScale();
        // Applied only when isReRender is false, so re-renders do not stack the preview scale
        // again.
        if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types, and a non-finite scale (for example from a NaN preview scale), give
        // an empty map; a preview scale of 0.5 gives visualScale 1.5.
        if (!(rawEntity instanceof ArthropleuraAbominationEntity entity))
			return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
		float visualScale = 3.0F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, the body follows the vehicle and the head offset is
        // clamped to ±85°; past 50° (2500 is 50²) the body turns 20% of the offset toward the
        // head. Example: head 100, vehicle body 0 gives clamped 85, bodyYaw 15 + 17 = 32 and
        // netHeadYaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // When sleeping, the model shifts against the bed direction by the standing eye height
        // minus 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // Goes through the overridden applyRotations, so the entity's visual yaw replaces bodyYaw
        // here just as in a draw.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb motion applies only when not sitting and alive; babies swing three times as fast,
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
		// Moving means the mean of |vx| and |vz| reaches the threshold while limbs move; vx 0.03
		// and vz 0.01 give 0.02.
		boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<ArthropleuraAbominationEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Runs the animation controllers so the bones hold the current pose before the walk reads
		// them.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; each recorded frame position is this plus the bone's offset
		// in the stack.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// The walk treats a null requested set as record every bone, and a null selected set as
		// walk every bone.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Shares the 1024-frame cap with the walk so a large model cannot grow the map without
			// limit.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Walks the bone tree, capped at 1024 frames and a depth of 128
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A bone outside the selected set is skipped together with its whole subtree.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push here and the pop in finally keep one subtree's transforms from leaking into its
		// siblings, even on early return.
		stack.pushPose();
		try {
			// Same transform order GeckoLib's renderer uses, so frames line up with the drawn
			// geometry.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// The origin and the three unit points are transformed, and their differences give
				// axis vectors that carry scale; a bone scaled 2 on X under a model scale of 3
				// gives an x axis of length 6.
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot translation is undone before the children are visited, as in GeckoLib's
			// own recursion.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones())
				if (result.size() >= 1024)
					return;
				else
					geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
		} finally {
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(ArthropleuraAbominationEntity entity, float partialTick, float vanillaYaw) {
		// The entity supplies the yaw actually drawn, given the interpolated vanilla body yaw.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

    @Override
	protected void applyRotations(ArthropleuraAbominationEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

    @Override
    public void actuallyRender(PoseStack stack, ArthropleuraAbominationEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The previous capture is restored in finally, so a nested render cannot leave or clear
        // another call's capture.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Only the first pass tries the mesh path; alpha comes from the top byte, so 0x80
            // gives about 0.50, and a null mesh falls back to normal vertices.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            // The parent walks the bones; while a capture is set, renderCubesOfBone samples them
            // instead of drawing.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // The channels come from ARGB; 0xFF336699 gives r 0.2, g 0.4, b 0.6 and a 1.0.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
        } finally { gpuCapture = previous; }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        if (gpuCapture != null) { gpuCapture.sample(bone, stack); return; }
        // Taken only when Iris entity buffers are in use outside a glow pass, and only if
        // CubeGeometrySupport reports that it drew the bone.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled three-element array.
		if (!(raw instanceof ArthropleuraAbominationEntity entity))
			return new double[3];
		double scale = 3.0 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The preview-based scale times the entity's own scale is applied equally to all three
		// axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

    /**
     * Swaps the mask in for the draw callback only, restoring the earlier mask even if the
     * callback throws.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) { ResourceLocation before = geckoGlowMask; try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = before; } }

	@Override
	public void render(ArthropleuraAbominationEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inverting so the live stack matrix is not changed.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = (new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, ArthropleuraAbominationEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers appear only on the first pass for bones the support class picks; a separate
		// PoseStack leaves the real render stack untouched.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry matrix times bone matrix gives the bone pivot relative to render
			// entry, which is then added to the world origin.
			Vector3f point = (new Matrix4f(geckoGroundDrawInverse)).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, cubes the mask hides are skipped.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        // The parent cube draw runs only when CubeGeometrySupport reports that it did not draw the
        // cube.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
