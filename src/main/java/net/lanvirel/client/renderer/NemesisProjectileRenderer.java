/*
 * Draws the projectile entity through GeckoLib at a fixed 2.3 scale times the entity's preview
 * scale, and also gives other code world-space bone frames and default model bounds through two
 * source interfaces. geckoRendererBones runs the model's animation on a fresh pose stack and walks
 * the bone tree to build those frames without drawing anything. During drawing, three instance
 * fields hold state for a single call: render sets the ground-debug matrix and origin,
 * actuallyRender sets a GPU mesh capture, and geckoGlowPass sets a glow mask. Each of these saves
 * the old value and restores it in a finally block, so nested calls see their own values.
 * renderCubesOfBone and renderCube read these fields to redirect or filter geometry.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.NemesisProjectileEntity;
import net.lanvirel.entity.model.NemesisProjectileModel;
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

public class NemesisProjectileRenderer extends GeoEntityRenderer<NemesisProjectileEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender's try block; while set, renderCubesOfBone samples each
     * bone into it instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Non-null only while geckoGlowPass runs its draw; renderCube then drops cubes the mask hides,
     * and renderCubesOfBone skips the Iris cube path.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Set by render only when ground debug drawing is on; renderRecursively uses it with the
     * origin below to turn bone positions back into world coordinates.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;
    public NemesisProjectileRenderer(EntityRendererProvider.Context context) {
        super(context, new NemesisProjectileModel());
        this.shadowRadius = 0.1f;
    }
    /**
     * Invisible entities fall back to GeckoLib's choice; otherwise the type is translucent on
     * getTextureLocation's texture rather than on the texture parameter.
     */
    public RenderType getRenderType(NemesisProjectileEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
                : RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, NemesisProjectileEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Hides these bones on every pre-render pass, so they never reach the cube-drawing
        // methods.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // The 2.3 constant is repeated in geckoRendererBones and geckoRendererDefaultBounds, so
        // all three must change together or frames and bounds will not match the drawn model.
        float scale = 2.3f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
        // The preview scale is pushed onto the stack only outside re-render passes, and only when
        // it differs from 1.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
    @Override
    protected float getDeathMaxRotation(NemesisProjectileEntity animatable) {
        return 0f;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type yields an empty frame map.
        if (!(rawEntity instanceof NemesisProjectileEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 2.3f * entity.geckoPreviewScale();
        // A NaN or infinite preview scale returns no frames rather than frames full of non-finite
        // values.
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // On a living vehicle the body yaw follows the vehicle and the head is held within ±85°.
        // Past 50° (2500 = 50²) the body is pulled 20% toward the head. Example: head 100°,
        // vehicle body 0° gives clamped 85 and body 15, then 15 + 17 = 32, so netHeadYaw is 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                // A sleeping entity is shifted opposite its bed direction by its standing eye
                // height minus 0.1.
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        stack.scale(nativeScale, nativeScale, nativeScale);
        this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb motion counts only for a living entity that is not riding. Babies swing three times
        // as fast, and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3.0F;
            limbAmount = Math.min(1.0F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Movement is the mean of |vx| and |vz|. Example: vx 0.1 and vz −0.05 give 0.075, which
        // must reach the threshold while limbAmount is non-zero.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
        AnimationState<NemesisProjectileEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        // Running the animation here updates the baked model's bone transforms, which the walk
        // below then reads.
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        // The 0.01 lift is applied after animation, so it appears in the model frame and in every
        // bone frame.
        stack.translate(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The stack holds no camera translation, so each frame is a model-space offset added to
        // this interpolated world position.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // The requested names choose which bones are recorded. The selected hierarchy limits the
        // descent to bones in that set.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The map holds at most 1024 entries, the model frame included.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }
    /**
     * Depth-first walk bounded by depth 128 and 1024 entries. A null selected set visits every
     * bone, and a null requested set records every visited bone.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // The push in try and the pop in finally keep the stack balanced even on an exception, so
        // each sibling starts from its parent's transform.
        stack.pushPose();
        try {
            // These four steps follow GeckoLib's own bone order, so the frames match what gets
            // drawn.
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                // Transforming the origin and the three unit points, then subtracting the origin,
                // gives axes that carry rotation and scale but no translation. Example: a bone
                // scaled by 2 yields an x axis of length 2.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // The pivot is undone before the children are visited, so each child's
            // translate-to-pivot starts from the same place it does when drawn.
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
    public void actuallyRender(PoseStack stack, NemesisProjectileEntity entity, BakedGeoModel model,
            RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
            float partial, int light, int overlay, int color) {
        // The previous capture is restored in finally, so a re-entrant or nested render cannot
        // leave a stale capture behind.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Capture is tried only on the first pass, with a usable mesh backend and a render
            // type. If select returns null, normal vertex drawing is used.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                // Alpha comes from the top byte of the packed ARGB color. Example: 0x80FFFFFF
                // gives 128/255 ≈ 0.502.
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            // While a capture is set, this bone walk only feeds samples to it through
            // renderCubesOfBone.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light,
            int overlay, int color) {
        // A capture takes priority and skips every cube path for the bone.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The Iris-specific bone path is tried only outside a glow pass. If it returns false,
        // drawing falls through to GeckoLib.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof NemesisProjectileEntity entity))
            return new double[3];
        // Uses the same 2.3 × preview scale as preRender, times the entity's own scale, on all
        // three axes.
        double scale = 2.3 * entity.geckoPreviewScale();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Holds the mask only for the duration of draw.run() and restores the previous value, so
     * nested glow passes unwind correctly.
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
    public void render(NemesisProjectileEntity entity, float yaw, float partial, PoseStack stack,
            MultiBufferSource buffers, int light) {
        Matrix4f beforeInverse = geckoGroundDrawInverse;
        Vec3 beforeOrigin = geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                // The inverse of the pose at the entity's render origin, paired with the
                // interpolated position plus the render offset, lets bone points be mapped back
                // into world space.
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
    public void renderRecursively(PoseStack stack, NemesisProjectileEntity entity, GeoBone bone, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light,
            int overlay, int colour) {
        // Debug markers are computed only on the first pass. The bone transforms go onto a copy of
        // the current pose, and multiplying by the stored inverse leaves just the offset from the
        // entity's origin.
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
        // During a glow pass, cubes the mask marks as not visible are skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // A true result means the helper has already written this cube's geometry.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
