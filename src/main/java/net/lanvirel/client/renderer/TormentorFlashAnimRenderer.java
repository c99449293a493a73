/*
 * Draws the flash-animation entity through GeckoLib at a fixed eightfold scale, and can also
 * report posed bone frames and model bounds without drawing anything. geckoRendererBones repeats
 * the renderer's scaling, rotation and animation steps on a fresh PoseStack, then walks the bone
 * tree to record world-space frames. During drawing, three pieces of state are scoped to a call.
 * actuallyRender may install a GPU capture that renderCubesOfBone samples into. geckoGlowPass sets
 * a mask that renderCube uses to skip cubes. render sets the inverse pose and origin that
 * renderRecursively uses for ground debug markers. Each is restored in a finally block, so nested
 * or failing calls leave the previous value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorFlashAnimEntity;
import net.lanvirel.entity.model.TormentorFlashAnimModel;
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

public class TormentorFlashAnimRenderer extends GeoEntityRenderer<TormentorFlashAnimEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender; while set, bones are sampled into it instead of
     * emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Non-null only during geckoGlowPass; it filters cubes in renderCube and disables the
     * whole-bone path in renderCubesOfBone.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Both are null unless ground debug drawing is enabled for the entity being rendered; together
     * they map a bone's pose back to a world point.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

	public TormentorFlashAnimRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorFlashAnimModel());
		this.shadowRadius = 20F;
	}

	public RenderType getRenderType(TormentorFlashAnimEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {

		// Invisible entities keep the superclass type; otherwise a cutout type with no back-face
		// culling is built from the entity's texture, ignoring the texture argument.
		if(animatable.isInvisible())

			return super.getRenderType(animatable, texture, bufferSource, partialTick);

        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));

	}

	@Override

    public void preRender(PoseStack poseStack, TormentorFlashAnimEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,

            int packedLight, int packedOverlay, int colour) {

		// Helper bones are hidden on every frame so they are never drawn; if the model lacks them,
		// ifPresent does nothing.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));

		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// geckoRendererBones and geckoRendererDefaultBounds hard-code the same 8.0, so their
		// frames and bounds match the drawn size.
		this.scaleHeight = this.scaleWidth = 8.0F;
		float previewScale = animatable.geckoPreviewScale();
		// Skipping re-renders keeps the preview factor from being applied twice on the same pass;
		// a factor of 1 needs no scaling.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override

    protected float getDeathMaxRotation(TormentorFlashAnimEntity animatable) {

		// Zero keeps the model upright while it dies, because applyRotations tilts by this angle
		// during the death time.
		return 0.0F;

	}

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types get an empty map.
        if (!(rawEntity instanceof TormentorFlashAnimEntity entity))
            return Map.of();

        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // Matches the drawn size of 8 × preview scale; a NaN or infinite product returns no frames
        // instead of NaN positions.
        float visualScale = 8.0F * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // While riding a living vehicle, the body follows the vehicle's yaw. The head offset is
        // clamped to ±85°, and past 50° (2500 = 50²) the body turns 20% toward the head. Example:
        // head 100°, vehicle 0° gives clamped 85, body 15 + 17 = 32, net head yaw 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }

        // A sleeping entity is shifted against its bed direction by its standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }

        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        // Native scale is applied after the visual scale and passed on, so rotations see the same
        // stack the renderer would build.
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb motion stays zero while riding or dead; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            limbAmount = Math.min(1.0F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        var velocity = entity.getDeltaMovement();
        // Moving needs limbs in motion and a mean absolute horizontal speed at or above the
        // threshold. Example: x 0.04 and z 0.02 give 0.03.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0;
        AnimationState<TormentorFlashAnimEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are negated before they are stored, as the entity model data expects.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        // Animation controllers pose the baked model's bones here; the walk below reads those
        // poses.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);

        // Lifts every frame 0.01 blocks above the interpolated position.
        stack.translate(0.0F, 0.01F, 0.0F);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Interpolated world position; each frame adds its stack-space offset to it.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);

        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Restricts the walk to the requested bones and the hierarchy leading to them; a null
        // selection is treated as no restriction.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The result map is capped at 1024 entries across all roots.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Recurses through the bone tree. It stops at 1024 entries, at a depth past 128, or at a bone
     * outside the selection, so that bone's whole subtree is skipped.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        stack.pushPose();
        try {
            // Same transform order as GeckoLib's own bone rendering, so the frames line up with
            // the drawn geometry.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            // Unrequested bones are still transformed so their descendants get correct poses; only
            // requested bones are recorded.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                // Each axis is a transformed unit point minus the transformed origin, so it
                // carries the bone's rotation and scale. With a plain 8× scale, the x axis is (8,
                // 0, 0).
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // The pivot is undone before the children, which then start from the bone's rotated
            // frame, as GeckoLib does.
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // Popping in finally keeps push and pop balanced even if a child throws.
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, TormentorFlashAnimEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // Cleared so an outer capture is not fed this call's bones, and restored afterwards.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Captures only on the first pass, when the mesh path is available and a render type
            // is known. Alpha comes from the top byte, so 0x80FFFFFF gives 128/255 ≈ 0.502.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
                // The capture is marked translucent when the type equals entityTranslucent for
                // this texture.
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            // After super has walked every bone into the capture, the mesh is submitted once with
            // red, green and blue from bits 16–23, 8–15 and 0–7. The buffers must be a
            // BufferSource for the cast.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
        } finally {
            gpuCapture = previous;
        }
    }


    @Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay,
								  int colour) {
        // While a GPU capture is active, bones are sampled into it instead of being drawn
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // With Iris entity buffers and no glow pass active, CubeGeometrySupport may draw the whole
        // bone; a false result falls back to per-cube rendering.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, stack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, colour);
	}

    @Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        // Other entity types get three zero extents.
        if (!(rawEntity instanceof TormentorFlashAnimEntity entity))
            return new double[3];
        double scale = 8.0D * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // Uniform scale of 8 × preview × native scale on all axes.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Runs draw with the glow mask set, restoring the previous mask even if draw throws, so nested
     * passes stay correct.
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
    public void render(TormentorFlashAnimEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse of the entry pose, multiplied by a later bone pose, gives the bone's
                // position relative to the render origin. Origin plus render offset then turns
                // that into a world point.
                geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
                geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
    public void renderRecursively(PoseStack stack, TormentorFlashAnimEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
        // Works on a copy of the current pose so the real stack is untouched; only first passes of
        // marked bones are drawn.
        if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
            PoseStack diagnostic = new PoseStack();
            diagnostic.mulPose(stack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            org.joml.Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
            Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
        }
        super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override

    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {

        // During a glow pass, cubes not visible in the mask are skipped.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
		// A true result means CubeGeometrySupport drew the cube itself.
		if(CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);

	}
}
