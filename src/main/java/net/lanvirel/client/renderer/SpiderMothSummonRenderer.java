/*
 * Renders the summoned moth with GeckoLib at a fixed 1.45 scale multiplied by a preview scale, and
 * tints it by combining the entity's tint with the current draw tint, switching to a translucent
 * render type when the combined alpha is below full. Outside rendering, it rebuilds the same pose
 * on a fresh PoseStack, runs the animation controllers, and walks the bone tree to report
 * world-space frames for requested bones. Three per-draw modes are held in instance fields: a GPU
 * mesh capture, a glow mask and a ground-debug inverse matrix. Each field is saved before its
 * scope and restored in a finally block, so nested or re-entrant draws see the outer value again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderMothSummonEntity;
import net.lanvirel.entity.layer.SpiderMothSummonLayer;
import net.lanvirel.entity.model.SpiderMothSummonModel;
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
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Implements the bone and bounds source interfaces so other code can query bone frames and default
 * bounds from this renderer without drawing.
 */
public class SpiderMothSummonRenderer extends
		GeoEntityRenderer<SpiderMothSummonEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only while actuallyRender is running with a selected mesh; while it is set,
	 * renderCubesOfBone samples bone poses instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; it filters cubes in renderCube and turns off the Iris
	 * bone path in renderCubesOfBone.
	 */
	private ResourceLocation geckoGlowMask;

        public SpiderMothSummonRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMothSummonModel());
		this.shadowRadius = 1.5f;
		this.addRenderLayer(new SpiderMothSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMothSummonEntity animatable,
			ResourceLocation texture, MultiBufferSource bufferSource,
			float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource,
					partialTick);
		// The alpha is the top byte, read with an unsigned shift so the value is not negative;
		// 0x80FFFFFF gives 0x80 = 128, which is below 255, so the translucent type is chosen.
		if (bodyArgb(animatable) >>> 24 < 0xFF)
			return RenderType.entityTranslucent(this.getTextureLocation(
					animatable));
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMothSummonEntity animatable,
			BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// These bones are hidden on every pass so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
                // The 1.45 factor is repeated in geckoRendererBones and
                // geckoRendererDefaultBounds; all three must change together or reported frames
                // and bounds drift from the drawn model.
                float scale = 1.45F;
                this.scaleHeight = scale;
                this.scaleWidth = scale;
                float previewScale = animatable.geckoPreviewScale();
                // The preview scale is applied only on the first pass, so a re-render does not
                // multiply it in a second time.
                if (!isReRender && previewScale != 1.0F) poseStack.scale(previewScale, previewScale, previewScale);
                super.preRender(poseStack, animatable, model, bufferSource,
				buffer, isReRender, partialTick, packedLight, packedOverlay,
				colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMothSummonEntity animatable) {
		// Zero keeps the body upright while dying, with no sideways death tilt.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// For any other entity type, and below for a non-finite scale, the result is an empty map
		// rather than frames.
		if (!(rawEntity instanceof SpiderMothSummonEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
                float visualScale = 1.45F * entity.geckoPreviewScale();
                if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		// While riding, limb swing is suppressed and the body yaw follows the vehicle, mirroring
		// how living entities are posed in the seated case.
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// The head is clamped to ±85 degrees from the vehicle's body; past 50 degrees (2500 is
			// 50 squared), the body turns 20% toward it. Head 100 and vehicle 0 give clamped 85,
			// so body = 15 + 17 = 32 and netHeadYaw = 68.
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted along the bed direction by eye height minus 0.1, matching
		// how the model is placed in bed.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
                // This goes through the overridden applyRotations, so frames use the same
                // entity-supplied visual yaw as the drawn model.
                this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero when seated or dead; babies swing three times faster, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Movement averages the absolute x and z velocity and compares it to GeckoLib's threshold,
		// and also needs a nonzero limb amount, so a seated entity never counts as moving.
		boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F
			>= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<SpiderMothSummonEntity> state = new AnimationState<>(entity, limbSwing,
			limbAmount, partialTick, moving);
		// The state carries the same data tickets a real render supplies, so controllers see the
		// same tick, entity and head angles; handleAnimations then writes bone rotations into the
		// baked model that the walk reads.
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
			new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
                // This 0.01 lift is applied in the scaled space, after the model and native
                // scales.
                stack.translate(0.0F, 0.01F, 0.0F);
                java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
                // Frames are stored in world space: the interpolated entity position plus offsets
                // in the PoseStack's space.
                Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
                GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
                if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
                // A null requested set means every bone is recorded, and a null selected set means
                // no subtree is pruned; both rules are handled in geckoRendererWalk.
                java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
                java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                        bone -> bone.getName(), bone -> bone.getChildBones());
                for (GeoBone root : sourceModel.topLevelBones()) {
                        // Output is capped at 1024 entries, including the model frame.
                        if (result.size() >= 1024) break;
                        geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
                }
                // The map is returned as an immutable copy; its keys are bone names plus the
                // model-frame key.
                return java.util.Map.copyOf(result);
	}

        /**
         * Applies bone transforms in the order GeckoLib uses when drawing (translate, pivot,
         * rotate, scale) and records each frame at the pivot. Recursion stops past depth 128, at
         * 1024 entries, or at a bone outside the selected hierarchy. Push and pop are paired in
         * finally, so the shared stack stays balanced even if a transform throws.
         */
        private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
                if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone))) return;
                stack.pushPose();
                try {
                        RenderUtil.translateMatrixToBone(stack, bone);
                        RenderUtil.translateToPivotPoint(stack, bone);
                        RenderUtil.rotateMatrixAroundBone(stack, bone);
                        RenderUtil.scaleMatrixForBone(stack, bone);
                        if (requested == null || requested.contains(bone.getName())) {
                                org.joml.Matrix4f m = stack.last().pose();
                                // Axis vectors are the images of the unit points minus the image
                                // of the origin, so they carry scale as well as rotation; a pose
                                // that only scales by 1.45 yields an x axis of (1.45, 0, 0).
                                Vector3f p = m.transformPosition(new Vector3f());
                                Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
                                Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
                                Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
                                GeckoRendererBoneFrame r = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
                                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                                // A frame with NaN or infinite components is dropped, and its bone
                                // name is simply absent from the result.
                                if (r.finite()) result.put(bone.getName(), r);
                        }
                        // The pivot offset is undone before the children, because child bones are
                        // positioned relative to the parent's unpivoted space.
                        RenderUtil.translateAwayFromPivotPoint(stack, bone);
                        for (GeoBone child : bone.getChildBones()) {
                                if (result.size() >= 1024) return;
                                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
                        }
                } finally {
                        stack.popPose();
                }
        }

        /**
         * The entity decides the displayed yaw from the interpolated vanilla body yaw.
         */
        private float ultimateVisualYaw(SpiderMothSummonEntity entity, float partialTick, float vanillaYaw) {
                float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
                return yaw;
        }

        @Override
        protected void applyRotations(SpiderMothSummonEntity entity, PoseStack stack,
                        float age, float bodyYaw, float partialTick, float nativeScale) {
                // Both a real draw and geckoRendererBones pass through here, so the two agree on
                // facing.
                super.applyRotations(entity, stack, age,
                                this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
        }

        @Override
        public void actuallyRender(PoseStack stack, SpiderMothSummonEntity entity,
                        BakedGeoModel model, RenderType type, MultiBufferSource buffers,
                        VertexConsumer vertices, boolean reRender, float partial, int light,
                        int overlay, int color) {
                // The previous capture is saved and cleared first, so a nested render starts
                // without the outer capture and the outer one is restored afterward.
                AnimatedWorldMesh.Capture previous = this.gpuCapture;
                this.gpuCapture = null;
                try {
                        // A mesh is selected only on a first pass, with a non-null type and the
                        // GPU path available; the alpha passed in is the top byte of the colour
                        // over 255.
                        if (!reRender && AnimatedWorldMesh.available() && type != null) {
                                ResourceLocation texture =
                                                this.getTextureLocation(entity);
                                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model,
                                                entity, type, texture, buffers,
                                                (color >>> 24) / 255.0F);
                                if (mesh != null)
                                        this.gpuCapture = new AnimatedWorldMesh.Capture(mesh,
                                                        type == RenderType.entityTranslucent(texture));
                        }
                        super.actuallyRender(stack, entity, model, type, buffers, vertices,
                                        reRender, partial, light, overlay, color);
                        // The packed colour is unpacked to floats; 0x80FF4000 gives r = 1.0, g =
                        // 64/255 ≈ 0.25, b = 0 and a = 128/255 ≈ 0.5. The buffer source is cast
                        // because submit needs the concrete BufferSource.
                        if (this.gpuCapture != null)
                                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light,
                                                overlay, (color >> 16 & 255) / 255.0F,
                                                (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F,
                                                (color >>> 24) / 255.0F);
                } finally {
                        this.gpuCapture = previous;
                }
        }

        @Override
        public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
                // During a capture, the bone's current pose is recorded and no vertices are
                // written, because the captured mesh is drawn in one submit afterward.
                if (this.gpuCapture != null) {
                        this.gpuCapture.sample(bone, stack);
                        return;
                }
                // The Iris path is skipped during glow passes, so renderCube can apply the mask
                // per cube; a true result means the bone was fully drawn.
                if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null &&
                                CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
                        return;
                super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
        }

        @Override
        public double[] geckoRendererDefaultBounds(Entity raw) {
                // For any other entity type, a zeroed three-element array is returned.
                if (!(raw instanceof SpiderMothSummonEntity entity)) return new double[3];
                double scale = 1.45D * entity.geckoPreviewScale();
                BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
                // The same uniform factor is used on all three axes: 1.45, times the preview
                // scale, times the entity's own scale.
                return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
        }

        /**
         * Sets the glow mask only while draw runs and restores the prior mask even if draw throws,
         * so passes can nest.
         */
        public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
                ResourceLocation before = this.geckoGlowMask;
                try {
                        this.geckoGlowMask = texture;
                        draw.run();
                } finally {
                        this.geckoGlowMask = before;
                }
        }

        /**
         * Inverse of the pose at render entry, used to turn bone poses back into offsets from the
         * entity's render origin; it is null unless ground debug drawing is enabled.
         */
        private Matrix4f geckoGroundDrawInverse;
        /**
         * World position matching the pose at render entry: the interpolated position plus the
         * render offset.
         */
        private Vec3 geckoGroundDrawOrigin;

        @Override
        public void render(SpiderMothSummonEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
                Matrix4f beforeInverse = this.geckoGroundDrawInverse;
                Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
                try {
                        if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                                // The matrix is copied before inverting, so the PoseStack's own
                                // matrix is left unchanged.
                                this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                                this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
                                        Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
                                        .add(this.getRenderOffset(entity, partial));
                        } else {
                                this.geckoGroundDrawInverse = null;
                                this.geckoGroundDrawOrigin = null;
                        }
                        super.render(entity, yaw, partial, stack, buffers, light);
                } finally {
                        this.geckoGroundDrawInverse = beforeInverse;
                        this.geckoGroundDrawOrigin = beforeOrigin;
                }
        }

        @Override
        public void renderRecursively(PoseStack stack, SpiderMothSummonEntity entity, GeoBone bone, RenderType type,
                        MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light,
                        int overlay, int colour) {
                // Only marker bones named by the debug support are handled, and only on a first
                // pass while the inverse is set.
                if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
                        PoseStack diagnostic = new PoseStack();
                        // A separate stack gets the current pose plus this bone's transforms, so
                        // the real stack passed to super is left untouched.
                        diagnostic.mulPose(stack.last().pose());
                        RenderUtil.translateMatrixToBone(diagnostic, bone);
                        RenderUtil.translateToPivotPoint(diagnostic, bone);
                        RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
                        RenderUtil.scaleMatrixForBone(diagnostic, bone);
                        // Multiplying by the entry inverse leaves the pivot relative to the
                        // entity's render origin; adding the stored origin turns it into a world
                        // position.
                        Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
                        Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
                        AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
                }
                super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
        }

        @Override
        public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
                // During a glow pass, cubes the mask marks as not visible are skipped entirely.
                if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
                // When the custom geometry path reports it drew the cube, the default cube drawing
                // is skipped.
                if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
                super.renderCube(stack, cube, vertices, light, overlay, color);
        }

        /** Entity tint multiplied by the current draw tint. */
        public static int bodyArgb(SpiderMothSummonEntity entity) {
                // This value drives both getRenderType's alpha test and getRenderColor's tint.
                return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
        }

        /** Glow uses the current draw tint only. */
        public static int glowArgb(SpiderMothSummonEntity entity) {
                // The entity's own tint is ignored here, so the glow is not darkened by body
                // tinting.
                return EntityTint.draw;
        }

        @Override
        public Color getRenderColor(SpiderMothSummonEntity entity, float partial, int light) {
                Color original = super.getRenderColor(entity, partial, light);
                int tint = bodyArgb(entity);
                // A tint of -1 is 0xFFFFFFFF, opaque white, which would leave the colour
                // unchanged, so the original is returned as is.
                if (tint == -1) return original;
                int result = EntityTint.multiply(original.argbInt(), tint);
                return new Color(result);
        }

}
