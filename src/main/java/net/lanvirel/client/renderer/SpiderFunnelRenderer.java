/*
 * Draws the spider funnel entity through GeckoLib at four times model size, and also reports
 * per-bone world frames and scaled model bounds through the gecko renderer interfaces.
 * geckoRendererBones rebuilds the draw transform off-screen: scale, seat and sleep adjustments,
 * rotations and a fresh animation pass, then a bounded walk of the bone tree. During drawing,
 * render, actuallyRender and geckoGlowPass each save a field, set it for the nested GeckoLib calls
 * and restore it in finally. renderRecursively, renderCubesOfBone and renderCube read those fields
 * only while that outer call is running. When an AnimatedWorldMesh is selected, bone poses are
 * sampled into a capture instead of writing cube vertices.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderFunnelEntity;
import net.lanvirel.entity.layer.SpiderFunnelLayer;
import net.lanvirel.entity.model.SpiderFunnelModel;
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

public class SpiderFunnelRenderer extends GeoEntityRenderer<SpiderFunnelEntity> implements
        GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * bones into it instead of emitting cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	        /**
	         * Set only inside geckoGlowPass; when non-null, renderCube filters cubes by it and the
	         * whole-bone CubeGeometrySupport path is bypassed.
	         */
	        private ResourceLocation geckoGlowMask;
        /**
         * Inverse of the pose at render entry plus the interpolated entity position, both set only
         * while ground debug drawing is enabled for the entity.
         */
        private Matrix4f geckoGroundDrawInverse;
        private Vec3 geckoGroundDrawOrigin;

	public SpiderFunnelRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderFunnelModel());
		// A zero radius disables the entity's ground shadow.
		this.shadowRadius = 0f;
				this.addRenderLayer(new SpiderFunnelLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderFunnelEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default type; otherwise cutout no-cull draws both
		// faces and discards alpha-tested texels.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);

		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderFunnelEntity animatable, BakedGeoModel model,
					MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
					int packedLight, int packedOverlay, int colour) {
		// These bones are hidden before every draw, so they never reach the buffers.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The factor 4 goes through GeckoLib's width and height scale; geckoRendererBones and
		// geckoRendererDefaultBounds repeat the same 4 so reported frames and bounds match the
		// drawn model.
		float s = 4.0f;
		this.scaleWidth = s;
		this.scaleHeight = s;
		// Per-entity preview scale; re-renders keep the true model size.
		float previewScale = animatable.geckoPreviewScale();
		// Applied before super, so it multiplies the factor of 4: a preview scale of 0.5 gives a
		// net size of 2.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderFunnelEntity animatable) {
		// Zero disables the sideways death tilt, so the model stays upright while dying.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any entity that is not a spider funnel gets an empty map.
		if (!(rawEntity instanceof SpiderFunnelEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 4.0f * entity.geckoPreviewScale();
		// A non-finite preview scale would produce NaN frames, so nothing is reported instead.
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head stays within 85
		// degrees of it. Example: head 100, vehicle body 0 gives clamped 85 and bodyYaw 15; since
		// 85² = 7225 > 2500, bodyYaw gains 17 to 32, leaving netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}

		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			// A sleeping entity is shifted against the bed direction by its standing eye height
			// minus 0.1.
			if (bed != null) {
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Native scale is applied after the preview scale and passed to applyRotations, in the
		// same order as the drawn pose.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb values stay zero when sitting or dead; babies swing limbs three times as fast, and
		// the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Average horizontal speed is compared with the threshold; e.g. velocity x 0.02, z 0 gives
		// 0.01. Limbs must also be moving.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= this.getMotionAnimThreshold(entity)
				&& limbAmount != 0.0f;
		// The state carries the same data tickets a real draw supplies; handleAnimations then
		// poses the baked bones for this partial tick before the walk reads them.
		AnimationState<SpiderFunnelEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		// Geckolib entity rendering applies this offset before the model mesh. Keep
		// attached geometry on the same world coordinates.
		stack.translate(0.0f, 0.01f, 0.0f);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The stack starts at identity, so every frame is this interpolated position plus an
		// offset in pose space.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The model frame entry is added only when all its values are finite.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk is pruned to this selected hierarchy, and frames are recorded only for
		// requested names.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries, both here and inside the walk.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Depth stops at 128. A null selected set prunes nothing, and a null requested set records
		// every bone reached.
		if (result.size() >= 1024 || depth > 128
				|| (selected != null && !selected.contains(bone))) return;
		stack.pushPose();
		try {
			// Same transform order as GeckoLib's own bone rendering; moving away from the pivot
			// happens after recording, so a frame's origin is the bone pivot.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				// Each unit point minus p gives an axis that carries rotation and scale; a total
				// scale of 4 yields axes of length 4.
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the stack balanced after the early return at the cap or a
			// thrown exception.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(
			PoseStack stack,
			SpiderFunnelEntity entity,
			BakedGeoModel model,
			RenderType type,
			MultiBufferSource buffers,
			VertexConsumer vertices,
			boolean reRender,
			float partial,
			int light,
			int overlay,
			int color) {
		// The outer capture is saved and cleared so re-renders never sample into it, then restored
		// in finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Only a first pass with a non-null type and an available mesh system captures.
			// Opacity is the top colour byte, 0xFF giving 1.0. The capture is flagged translucent
			// when the type is entityTranslucent for this texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
						model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(
							mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted after super has sampled every bone. Colour 0xFF8040C0 unpacks to about
			// 0.502, 0.251, 0.753 and alpha 1.0.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f,
						(color & 0xff) / 255f, (color >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone,
											VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and no glow pass, CubeGeometrySupport may draw the whole bone;
		// a true result skips GeckoLib's per-cube path.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(
						bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // A non-matching entity gets three zero extents.
        if (!(raw instanceof SpiderFunnelEntity entity)) return new double[3];
        double scale = 4 * entity.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Each axis uses 4 × preview scale × native scale, e.g. 4 × 1 × 0.5 = 2.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /** Runs {@code draw} with the given glow mask active, so only cubes visible under that mask are drawn. */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // Restoring the earlier mask lets glow passes nest.
        ResourceLocation before = geckoGlowMask;
        try {
            geckoGlowMask = texture;
            draw.run();
        } finally {
            geckoGlowMask = before;
        }
    }

    @Override
    public void render(SpiderFunnelEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The prior values are restored in finally, so a nested render cannot leave stale debug
        // state.
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse lets renderRecursively express bone pivots relative to this entry
                // pose; the origin adds the render offset to the interpolated position.
                geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(
                        Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                        .add(this.getRenderOffset(entity, partialTick));
            } else {
                geckoGroundDrawInverse = null;
                geckoGroundDrawOrigin = null;
            }
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            geckoGroundDrawInverse = beforeInverse;
            geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, SpiderFunnelEntity entity, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Markers are drawn only on a first pass, with debug drawing on and a marker requested for
        // this bone.
        if (!isReRender && geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            // A separate stack keeps the bone transforms from disturbing the real one.
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            // Inverse times bone pose leaves the pivot relative to the entry pose; if only a
            // translation of 0,1,0 followed entry, the marker lands one block above the origin.
            Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
                    .transformPosition(new Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(),
                    actual.x, actual.y, actual.z, partialTick);
        }
        super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
            int packedLight, int packedOverlay, int colour) {
        // During a glow pass, skip cubes the active mask hides.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        // A true result means CubeGeometrySupport drew the cube itself, so GeckoLib's default is
        // skipped.
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }

}
