/*
 * Draws the jumping spider through GeckoLib at twice model scale, tilting its body onto nearby
 * walls and turning it to face them. It also rebuilds the same transform without drawing, to
 * report world-space frames for the model and its bones and a default bounding size. Wall tilt is
 * kept per entity in a weak map, eased once per game tick and interpolated by partial tick. Both
 * render and the bone-frame path apply that pose first, so the reported frames match what is
 * drawn. Render-scoped fields (mesh capture, glow mask, debug ground matrices) are set around a
 * super call and restored in finally blocks, so nested or failing calls leave the previous values
 * in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderJumpEntity;
import net.lanvirel.entity.layer.SpiderJumpLayer;
import net.lanvirel.entity.model.SpiderJumpModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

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

/**
 * One instance serves every spider it draws, so all per-entity state lives in the wall-blend map
 * rather than in plain fields.
 */
public class SpiderJumpRenderer extends GeoEntityRenderer<SpiderJumpEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * The render layer receives this renderer, so it draws through the overrides below.
     */
    public SpiderJumpRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderJumpModel());
        this.shadowRadius = 0.2f;
        this.addRenderLayer(new SpiderJumpLayer(this));
    }

    /**
     * Invisible spiders keep GeckoLib's default type. Visible ones use cutout without backface
     * culling, with the texture looked up from the animatable rather than the texture argument.
     */
    @Override
    public RenderType getRenderType(SpiderJumpEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    /**
     * The "hitbox" and "tag_name" bones are hidden on every pass, so they are never drawn. The 2x
     * scale is set before super, which is where GeckoLib applies it. Preview scale is applied only
     * on the first pass, not on re-render passes, and is skipped when it is exactly 1.
     */
    @Override
    public void preRender(PoseStack poseStack, SpiderJumpEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        this.scaleHeight = 2f;
        this.scaleWidth = 2f;
        float previewScale = animatable.geckoPreviewScale();
        if (!isReRender && previewScale != 1.0F)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * A maximum of zero disables the sideways death-flip rotation.
     */
    @Override
    protected float getDeathMaxRotation(SpiderJumpEntity animatable) {
        return 0f;
    }

    /**
     * The yaw passed on comes from ultimateVisualYaw, so any wall tilt also turns the body toward
     * the wall.
     */
    @Override
    protected void applyRotations(SpiderJumpEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
    }

    /**
     * Replays render and preRender on an empty PoseStack: wall pose, 2x preview scale, seated or
     * sleeping yaw and offset, entity scale and rotations. It then runs the animations and walks
     * the bones to read their frames. Other entity types get an empty map.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderJumpEntity entity))
            return java.util.Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack poseStack = new PoseStack();
        applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
        // This must stay in step with the 2f scaleWidth and scaleHeight in preRender. A NaN or
        // infinite preview scale gives an empty result.
        float visualScale = 2.0f * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale))
            return java.util.Map.of();
        poseStack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // A rider's body follows the vehicle, with the head held within 85 degrees of it. Example:
        // head 100 and vehicle 0 give clamped 85 and body 15. Since 85² is more than 2500 (that
        // is, |clamped| > 50), the body gains 17 to reach 32, leaving a net head yaw of 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0f, 85.0f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping spider is shifted against the bed direction by its standing eye height minus
        // 0.1.
        if (entity.getPose() == Pose.SLEEPING) {
            var bed = entity.getBedOrientation();
            if (bed != null) {
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
                poseStack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        poseStack.scale(nativeScale, nativeScale, nativeScale);
        this.applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0f;
        float limbAmount = 0f;
        // Limb motion is only sampled for live, unseated spiders. Babies swing three times as
        // fast, and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3f;
            limbAmount = Math.min(1f, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving requires the mean of |x| and |z| velocity to reach the threshold and a non-zero
        // limb amount. This stays false while seated or dead.
        boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
        // The state carries the tick, the entity and the model data (head yaw and pitch passed
        // negated) before animations run. Bones therefore hold this partial tick's pose when
        // walked.
        var state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
        this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
        // Applied after animation and before any frame is read, so every reported frame includes
        // this 0.01 upward shift.
        poseStack.translate(0f, 0.01f, 0f);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The pose stack is relative to the entity, so adding this interpolated position turns its
        // results into world coordinates.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // The requested names and their selected hierarchy limit which bones are walked and
        // recorded. The result is capped at 1024 entries.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(poseStack, root, origin, result, 0, requested, selected);
        }
        // The returned map is an unmodifiable copy.
        return java.util.Map.copyOf(result);
    }

    /**
     * Depth-first, in GeckoLib's bone order: move to the bone, move to the pivot, rotate, then
     * scale. The frame is read at the pivot, and the pivot offset is removed before the children.
     * A null selected set walks every bone, and a null requested set records every bone visited.
     * Each level pushes and pops in finally, so the stack stays balanced if a call throws.
     */
    private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        poseStack.pushPose();
        try {
            RenderUtil.translateMatrixToBone(poseStack, bone);
            RenderUtil.translateToPivotPoint(poseStack, bone);
            RenderUtil.rotateMatrixAroundBone(poseStack, bone);
            RenderUtil.scaleMatrixForBone(poseStack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = poseStack.last().pose();
                // The axes are the images of the unit vectors minus the image of the origin, so
                // they carry both rotation and scale. A bone scaled by 2 gives axes of length 2.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                // Frames with any non-finite component are dropped rather than stored.
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
            for (GeoBone child : bone.getChildBones()) {
                // The cap is checked again before each child, so a wide bone cannot push the
                // result past 1024.
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(poseStack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Non-spider entities get three zeros. Otherwise the model bounds are scaled equally on all
     * axes by 2 × preview scale × entity scale.
     */
    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        if (!(rawEntity instanceof SpiderJumpEntity entity))
            return new double[3];
        double scale = 2.0 * entity.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * Starts from the entity's own sampled yaw. Tilt is the sum of |x| and |z| capped at 1, and
     * values of 0.001 or less (or NaN) leave the yaw unchanged. Examples: x 0 and z 1 give
     * atan2(0, 1) = 0 degrees. x 1 and z 0 give -90. At tilt 0.5 the result is halfway between the
     * two yaws.
     */
    private float ultimateVisualYaw(SpiderJumpEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        SpiderWallPose wall = this.sampleSpiderWallPose(entity, partialTick);
        if (wall == null)
            return yaw;
        float tilt = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
        if (!(tilt > 0.001F))
            return yaw;
        // Turn the body to face the wall in proportion to how far it is tilted onto it.
        float wallYaw = (float)Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
        return Mth.rotLerp(tilt, yaw, wallYaw);
    }

    /**
     * Clears any outer capture, so a nested call never feeds the outer mesh. On the first pass, a
     * selected mesh makes super's bone walk sample bones into the capture instead of writing
     * vertices, and the capture is then submitted once. The channels come from ARGB colour:
     * 0x80FF0000 gives red 1.0 and alpha 128/255. The >>> keeps the alpha positive. submit
     * receives bufferSource cast to MultiBufferSource.BufferSource, so this path needs that
     * runtime type.
     */
    @Override
    public void actuallyRender(PoseStack poseStack, SpiderJumpEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        try {
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = this.getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255f);
                if (mesh != null) {
                    // The mesh blends only when the render type is the translucent entity type for
                    // this same texture.
                    boolean blend = renderType == RenderType.entityTranslucent(texture);
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, blend);
                }
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
            AnimatedWorldMesh.Capture capture = this.gpuCapture;
            if (capture != null)
                capture.submit(renderType, (MultiBufferSource.BufferSource)bufferSource, packedLight, packedOverlay,
                        ((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f,
                        (colour >>> 24) / 255f);
        } finally {
            this.gpuCapture = previous;
        }
    }

    /**
     * Routes each bone one of three ways: into an active capture, through CubeGeometrySupport when
     * Iris entity buffers are in use and no glow mask is set, or through GeckoLib's default.
     */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
            return;
        }
        // A true result means the helper drew the bone. False falls through to the default path.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
                && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    /**
     * Non-null only within an actuallyRender call that selected a mesh.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Non-null only while geckoGlowPass runs its draw.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;
    /**
     * Set by render only when debug drawing is on. It holds the inverse of the entity-level pose,
     * taken before the wall pose is applied.
     */
    private org.joml.Matrix4f geckoGroundDrawInverse;
    /**
     * The interpolated world position plus the render offset, which pairs with the inverse above
     * to place debug markers.
     */
    private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

    /**
     * Holds the mask for the duration of draw and restores the prior value even if draw throws, so
     * nested passes unwind correctly. While set, renderCube skips cubes the mask hides, and
     * renderCubesOfBone skips the Iris route.
     */
    public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, java.lang.Runnable draw) {
        net.minecraft.resources.ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    /**
     * Saves the debug fields and restores them at the end. The wall pose is pushed before
     * super.render and popped afterwards, so it tilts the whole model without leaking into the
     * caller's stack.
     */
    @Override
    public void render(SpiderJumpEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        org.joml.Matrix4f beforeInverse = this.geckoGroundDrawInverse;
        net.minecraft.world.phys.Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
        try {
            if (AnimationGroundSupport.debugDrawEnabled(entity)) {
                this.geckoGroundDrawInverse = new org.joml.Matrix4f(poseStack.last().pose()).invert();
                this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
                        net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                        .add(getRenderOffset(entity, partialTick));
            } else {
                this.geckoGroundDrawInverse = null;
                this.geckoGroundDrawOrigin = null;
            }
            poseStack.pushPose();
            try {
                applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
                super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            } finally {
                poseStack.popPose();
            }
        } finally {
            this.geckoGroundDrawInverse = beforeInverse;
            this.geckoGroundDrawOrigin = beforeOrigin;
        }
    }

    /**
     * For marked bones on the first pass, applies the bone transforms to a fresh stack copied from
     * the current matrix, leaving the real stack untouched. Multiplying by the stored inverse
     * yields an entity-relative point, and adding the origin gives the world position passed to
     * debugDraw.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, SpiderJumpEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        if (!isReRender && this.geckoGroundDrawInverse != null
                && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
            com.mojang.blaze3d.vertex.PoseStack diagnostic = new com.mojang.blaze3d.vertex.PoseStack();
            diagnostic.mulPose(poseStack.last().pose());
            RenderUtil.translateMatrixToBone(diagnostic, bone);
            RenderUtil.translateToPivotPoint(diagnostic, bone);
            RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
            RenderUtil.scaleMatrixForBone(diagnostic, bone);
            org.joml.Vector3f point = new org.joml.Matrix4f(this.geckoGroundDrawInverse)
                    .mul(diagnostic.last().pose())
                    .transformPosition(new org.joml.Vector3f());
            net.minecraft.world.phys.Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
            AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Cubes the glow mask hides are skipped. Otherwise custom geometry takes the cube if it can,
     * and GeckoLib draws the rest.
     */
    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }

    /**
     * x and z are tilt fractions in -1..1 along the wall face's step axes. The offsets are block
     * distances that shift the body toward that wall.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    /**
     * Per-entity easing state. The tick fields start at MIN_VALUE so the first sample always
     * updates and the 3-tick grace windows start closed. wallFace is passed back as a hint for the
     * next contact search.
     */
    private static final class SpiderWallBlend {
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
        long lastActiveTick = Long.MIN_VALUE;
        long lastContactTick = Long.MIN_VALUE;
        SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0D, 0.0D);
        SpiderWallPose current = this.previous;
    }

    /**
     * Weak keys let unloaded spiders be collected. Entries are also removed once the tilt settles
     * back to upright.
     */
    private final WeakHashMap<SpiderJumpEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    /**
     * Without an entry, an inactive spider returns null and no wall pose is applied. Updates
     * happen at most once per tickCount, so render, yaw and bone-frame calls in one frame never
     * ease twice. Each tick moves 20% toward the target: 0, then 0.2, then 0.36, then 0.488.
     */
    private SpiderWallPose sampleSpiderWallPose(SpiderJumpEntity entity, float partialTick) {
        SpiderWallBlend blend = this.spiderWallBlends.get(entity);
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive())
                return null;
            blend = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, blend);
        }
        int tick = entity.tickCount;
        if (blend.tick != tick) {
            SpiderWallPose target = this.spiderWallTarget(entity, blend);
            // Both the target and the eased pose are upright, so the entry is dropped and nothing
            // is applied.
            if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F
                    && blend.current.z() == 0.0F) {
                this.spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            blend.current = blendSpiderWall(blend.previous, target, 0.2F);
            // Snap to the target once the remaining difference is negligible.
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
                    && Math.abs(blend.current.offsetX() - target.offsetX())
                            + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
                blend.current = target;
            blend.tick = tick;
        }
        // Clamping keeps the result between the last two tick poses.
        return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0.0F, 1.0F));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to,
            float weight) {
        return new SpiderWallPose(
                Mth.lerp(weight, from.x(), to.x()),
                Mth.lerp(weight, from.z(), to.z()),
                Mth.lerp(weight, from.offsetX(), to.offsetX()),
                Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
    }

    /**
     * Returns upright unless the wall pose is active, or was active within the last 3 ticks while
     * the spider is alive and not riding. The check tick < lastActiveTick catches tickCount going
     * backwards.
     */
    private SpiderWallPose spiderWallTarget(SpiderJumpEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0.0D, 0.0D);
        long tick = entity.tickCount;
        if (entity.isSpiderWallPoseActive())
            blend.lastActiveTick = tick;
        else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
                || blend.lastActiveTick < tick - 3L)
            return upright;

        // Tilt grows with how far the body would have to drop before reaching ground below.
        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        double clearance = box.getYsize() * 0.5D;
        double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)), -clearance);
        // No room to drop (an empty or flat box, or ground directly below) means no tilt.
        if (clearance <= 1.0E-6D || down >= -1.0E-6D)
            return upright;

        // Example: box height 1 gives clearance 0.5. A free drop of the full 0.5 gives tilt 1, and
        // ground 0.1 below gives tilt 0.2.
        float tilt = (float)Mth.clamp(-down / clearance, 0.0D, 1.0D);
        Direction face = entity.syncedSpiderWallFace();
        // The synced face is preferred. The contact search runs only without one, using the last
        // face as its hint.
        SpiderJumpEntity.SpiderWallContact contact = face == null
                ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (face == null && contact == null) {
            // For up to 3 ticks after the last contact, the previous target is reused and rescaled
            // to the current tilt. Example: last (0, 0.8) with tilt now 0.4 gives weight 0.5, so
            // (0, 0.4) and half the offset.
            if (blend.lastWallTarget != null && tick >= blend.lastContactTick
                    && tick - blend.lastContactTick <= 3L)
                return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt /
                        Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
            return upright;
        }
        blend.lastContactTick = tick;

        // edge is the distance from the entity's centre to the box side facing the wall, plus the
        // contact gap when the search found one. Example: EAST face, half-width 0.3, gap 0.1, tilt
        // 0.5 gives (0.5, 0, 0.2, 0).
        blend.wallFace = face != null ? face : contact.direction();
        int x = blend.wallFace.getStepX(), z = blend.wallFace.getStepZ();
        double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX
                : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
        double distance = edge + (contact == null ? 0.0D : contact.gap());
        blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    /**
     * Null is a no-op. The translation comes first, so the rotations pivot about the shifted
     * point. Full tilt (x or z at ±1) is a 90-degree turn about Z or X.
     */
    private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wall) {
        if (wall == null)
            return;
        poseStack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
        poseStack.mulPose(Axis.ZP.rotationDegrees(90f * wall.x()));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90f * wall.z()));
    }
}
