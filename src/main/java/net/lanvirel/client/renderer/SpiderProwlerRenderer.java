/*
 * Draws the spider prowler as a GeckoLib entity at 7.5 times model scale and tilts it onto walls
 * it climbs. It also gives other code the world-space frames of its bones and its default bounds.
 * The wall tilt is smoothed once per tick in per-entity blend state. The same tilt is applied in
 * render and in geckoRendererBones, so the sampled bone frames match the drawn pose. Fields used
 * only during rendering are set around a call to super and restored in finally blocks, so a nested
 * render sees its caller's values again afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.SpiderProwlerEntity;
import net.lanvirel.entity.layer.SpiderProwlerLayer;
import net.lanvirel.entity.model.SpiderProwlerModel;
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
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderProwlerRenderer extends GeoEntityRenderer<SpiderProwlerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Holds a value only while actuallyRender runs and a mesh was selected. While it is set, each
     * bone's cubes are sampled into the capture instead of being written as vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only inside geckoGlowPass. When set, renderCube drops cubes that GlowMaskSupport.visible
     * rejects, and the whole-bone CubeGeometrySupport path is skipped so each cube is still
     * checked.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render entry, and the interpolated world position plus render offset.
     * They are set only while debug drawing is enabled, and renderRecursively uses them to place
     * bone markers in world coordinates.
     */
    private Matrix4f geckoGroundDrawInverse;
    private Vec3 geckoGroundDrawOrigin;

    public SpiderProwlerRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderProwlerModel());
        this.shadowRadius = 0F;
        this.addRenderLayer(new SpiderProwlerLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderProwlerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
       if (animatable.isInvisible())
          return super.getRenderType(animatable, texture, bufferSource, partialTick);
       // A visible spider always uses a cutout, no-cull type built from its own texture. Invisible
       // ones defer to GeckoLib's choice.
       return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderProwlerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
       // The helper bones are hidden on every pass, before super draws anything.
       model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
       model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
       // GeckoLib applies scaleWidth and scaleHeight in super.preRender. geckoRendererBones and
       // geckoRendererDefaultBounds hard-code the same 7.5, so all three must change together.
       float scale = 7.5F;
       this.scaleHeight = scale;
       this.scaleWidth = scale;
       float previewScale = animatable.geckoPreviewScale();
       // The preview factor is applied only on a first pass, and a factor of exactly 1 skips the
       // extra scale call.
       if (!isReRender && previewScale != 1.0F)
          poseStack.scale(previewScale, previewScale, previewScale);
       super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

	@Override
     protected float getDeathMaxRotation(SpiderProwlerEntity animatable) {
		 // A zero angle removes the sideways fall GeckoLib applies while an entity dies.
		 return 0F;
	 }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
       if (!(rawEntity instanceof SpiderProwlerEntity entity))
          return Map.of();
       var sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
       PoseStack stack = new PoseStack();
       applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
       float visualScale = 7.5F * entity.geckoPreviewScale();
       if (!Float.isFinite(visualScale))
          return Map.of();
       stack.scale(visualScale, visualScale, visualScale);
       boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
       float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
       float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
       float netHeadYaw = headYaw - bodyYaw;
       // When riding a living vehicle, the body follows the vehicle and the head is held within 85
       // degrees of it. Past 50 degrees (2500 is 50 squared), the body turns a further fifth of
       // the way. For example, head 100 and vehicle 0 give clamped 85 and body 15, then 15 + 17 =
       // 32, so netHeadYaw is 68.
       if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
          bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
          float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
          bodyYaw = headYaw - clamped;
          if (clamped * clamped > 2500F)
             bodyYaw += clamped * 0.2F;
          netHeadYaw = headYaw - bodyYaw;
       }
       // A sleeping entity is shifted against the bed direction by its standing eye height minus
       // 0.1.
       if (entity.getPose() == Pose.SLEEPING) {
          Direction bed = entity.getBedOrientation();
          if (bed != null) {
             float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
             stack.translate(-bed.getStepX() * offset, 0F, -bed.getStepZ() * offset);
          }
       }
       float nativeScale = entity.getScale();
       stack.scale(nativeScale, nativeScale, nativeScale);
       applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
       float limbSwing = 0F;
       float limbAmount = 0F;
       // Limb motion is only read when the entity is alive and not sitting. Babies triple the
       // swing, and the amount is capped at 1.
       if (!shouldSit && entity.isAlive()) {
          limbAmount = entity.walkAnimation.speed(partialTick);
          limbSwing = entity.walkAnimation.position(partialTick);
          if (entity.isBaby())
             limbSwing *= 3F;
          limbAmount = Math.min(1F, limbAmount);
       }
       float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
       Vec3 velocity = entity.getDeltaMovement();
       // The speed test averages the absolute x and z velocity. For example, (0.1, 0.05) gives
       // 0.075, which must reach the threshold, and limbAmount must also be nonzero.
       boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0F;
       AnimationState<SpiderProwlerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
       state.setData(DataTickets.TICK, entity.getTick(entity));
       state.setData(DataTickets.ENTITY, entity);
       state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
       getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
       // handleAnimations poses the baked model's bones for this entity. The walk below reads
       // those posed bones.
       getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
       // A 0.01 upward lift is applied before any bone transform.
       stack.translate(0F, 0.01F, 0F);
       LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
       // Bone positions are computed relative to the stack origin. This interpolated world
       // position is then added to them.
       var origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
       var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
       // The whole-model frame is stored only when all its values are finite.
       if (modelFrame.finite())
          result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
       // A null requested set means every bone is recorded. A non-null selected set limits the
       // walk to those bones, so branches that lead to no requested bone are skipped.
       var requested = GeckoRendererSources.requestedBones(rawEntity);
       var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
       for (var root : sourceModel.topLevelBones()) {
          // Output is capped at 1024 entries, and the cap is checked again at every recursion
          // step.
          if (result.size() >= 1024)
             break;
          geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
       }
       // The caller gets an immutable copy.
       return java.util.Map.copyOf(result);
    }

    /**
     * Applies each bone's translate, pivot, rotate and scale steps in GeckoLib's order. The
     * frame's position is the image of the origin, and each axis is the image of a unit vector
     * minus that position, so axes carry rotation and scale. A bone scaled by 2 gives an x axis of
     * length 2. Depth beyond 128 stops recursion.
     */
    private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
       if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
          return;
       stack.pushPose();
       try {
          RenderUtil.translateMatrixToBone(stack, bone);
          RenderUtil.translateToPivotPoint(stack, bone);
          RenderUtil.rotateMatrixAroundBone(stack, bone);
          RenderUtil.scaleMatrixForBone(stack, bone);
          if (requested == null || requested.contains(bone.getName())) {
             var m = stack.last().pose();
             var p = m.transformPosition(new Vector3f());
             var x = m.transformPosition(new Vector3f(1F, 0F, 0F));
             var y = m.transformPosition(new Vector3f(0F, 1F, 0F));
             var z = m.transformPosition(new Vector3f(0F, 0F, 1F));
             var frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
             if (frame.finite())
                result.put(bone.getName(), frame);
          }
          // Undoing the pivot before recursing makes children start from the same space GeckoLib's
          // renderRecursively gives them.
          RenderUtil.translateAwayFromPivotPoint(stack, bone);
          for (var child : bone.getChildBones()) {
             if (result.size() >= 1024)
                return;
             geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
          }
       } finally {
          // Popping in finally keeps the shared stack balanced even when the cap returns early.
          stack.popPose();
       }
    }

    /**
     * Keeps the vanilla yaw while geckoAwcActive is true. Otherwise it takes the entity's sampled
     * yaw and turns it toward the wall direction by the tilt amount. For example, a wall pose with
     * x = 1 and z = 0 gives atan2(-1, 0) = -90 degrees, and full tilt yields exactly -90.
     */
    private float ultimateVisualYaw(SpiderProwlerEntity entity, float partialTick, float vanillaYaw) {
       if (entity.geckoAwcActive())
          return vanillaYaw;
       float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
       var wall = sampleSpiderWallPose(entity, partialTick);
       if (wall != null) {
          float tilt = Math.min(1F, Math.abs(wall.x()) + Math.abs(wall.z()));
          if (tilt > 0.001F) {
             float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
             yaw = Mth.rotLerp(tilt, yaw, wallYaw);
          }
       }
       return yaw;
    }

    @Override
 		protected void applyRotations(SpiderProwlerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
 		    // Both the real draw and geckoRendererBones reach this override, so both use the
 		    // wall-adjusted yaw.
 		    super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
 	    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderProwlerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
       // The previous capture is saved and restored in finally, so a nested actuallyRender cannot
       // leak its capture to the caller.
       var previous = gpuCapture;
       gpuCapture = null;
       try {
          // A capture is attempted only on a first pass with a known render type. Alpha comes from
          // the top byte of the packed color.
          if (!reRender && AnimatedWorldMesh.available() && type != null) {
             var texture = getTextureLocation(entity);
             var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
             if (mesh != null)
                gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
          }
          super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
          // super has already sampled every bone by this point. Submitting unpacks ARGB, so
          // 0x80FF0000 gives r 1, g 0, b 0, a 128/255. This path needs buffers to be a
          // BufferSource.
          if (gpuCapture != null)
             gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
       } finally {
          gpuCapture = previous;
       }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
       // The first match wins: the capture samples the bone; or, with Iris entity buffers, no glow
       // mask and a true return from renderBone, the bone is fully handled; otherwise GeckoLib
       // draws it cube by cube through renderCube.
       if (gpuCapture != null) {
          gpuCapture.sample(bone, stack);
       } else if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
       } else {
          super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
       }
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
       // Entities that are not spider prowlers get a zero-filled array of three.
       if (!(raw instanceof SpiderProwlerEntity entity))
          return new double[3];
       double scale = 7.5 * entity.geckoPreviewScale();
       var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
       // The model bounds are scaled uniformly by 7.5 times the preview scale times the native
       // scale.
       return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
    }

    /**
     * The mask applies only while draw runs. The outer value is restored even if draw throws, so
     * nested passes unwind correctly.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
       var before = geckoGlowMask;
       try {
          geckoGlowMask = texture;
          draw.run();
       } finally {
          geckoGlowMask = before;
       }
    }

    @Override
    public void render(SpiderProwlerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
       var beforeInverse = geckoGroundDrawInverse;
       var beforeOrigin = geckoGroundDrawOrigin;
       try {
          // Debug drawing captures the inverse of the entry pose and the world origin for
          // renderRecursively. Otherwise both fields are cleared, so a stale matrix is never used.
          if (AnimationGroundSupport.debugDrawEnabled(entity)) {
             geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
             geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
          } else {
             geckoGroundDrawInverse = null;
             geckoGroundDrawOrigin = null;
          }
          stack.pushPose();
          try {
             // The wall pose is pushed around super.render and popped afterwards, so it affects
             // only this entity's draw.
             applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
             super.render(entity, yaw, partial, stack, buffers, light);
          } finally {
             stack.popPose();
          }
       } finally {
          geckoGroundDrawInverse = beforeInverse;
          geckoGroundDrawOrigin = beforeOrigin;
       }
    }

    @Override
    public void renderRecursively(PoseStack stack, SpiderProwlerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
       // Copies the parent pose and applies this bone's transform. Multiplying by the entry
       // inverse gives the bone's offset from the render origin, and adding the world origin gives
       // the marker's world position. This runs only on first passes.
       if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
          var diagnostic = new PoseStack();
          diagnostic.mulPose(stack.last().pose());
          RenderUtil.translateMatrixToBone(diagnostic, bone);
          RenderUtil.translateToPivotPoint(diagnostic, bone);
          RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
          RenderUtil.scaleMatrixForBone(diagnostic, bone);
          var point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
          var actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
          AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
       }
       super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
    }

    @Override
    public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
       // Cubes hidden by the glow mask are skipped. After that, CubeGeometrySupport may fully
       // handle the cube before GeckoLib's default drawing.
       if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
          return;
       if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
          return;
       super.renderCube(stack, cube, vertices, light, overlay, color);
    }

    /**
     * x and z are tilt fractions along the wall face's step axes. The offsets shift the model
     * toward the wall so it pivots at the contact edge.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    /**
     * Per-entity smoothing state. It tracks the last tick advanced, the remembered wall face, the
     * last active and last contact ticks for a three-tick grace period, and the previous and
     * current poses that are interpolated between ticks.
     */
    private static final class SpiderWallBlend {
       int tick = Integer.MIN_VALUE;
       Direction wallFace;
       long lastActiveTick = Long.MIN_VALUE;
       long lastContactTick = Long.MIN_VALUE;
       SpiderWallPose lastWallTarget;
       SpiderWallPose previous = new SpiderWallPose(0F, 0F, 0D, 0D);
       SpiderWallPose current = previous;
    }

    /**
     * Keys are held weakly, so entities that are no longer referenced drop out. Entries are also
     * removed once both target and current are upright.
     */
    private final java.util.WeakHashMap<SpiderProwlerEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

    /**
     * State is created only when the wall pose becomes active. Once per tick, current moves 20%
     * toward the target: 0, 0.2, 0.36, 0.488 for a target of 1. It snaps to the target when the
     * gap falls below 0.002. The result interpolates previous to current by the clamped partial
     * tick.
     */
    private SpiderWallPose sampleSpiderWallPose(SpiderProwlerEntity entity, float partial) {
       var blend = spiderWallBlends.get(entity);
       if (blend == null) {
          if (!entity.isSpiderWallPoseActive())
             return null;
          blend = new SpiderWallBlend();
          spiderWallBlends.put(entity, blend);
       }
       int tick = entity.tickCount;
       if (blend.tick != tick) {
          var target = spiderWallTarget(entity, blend);
          if (target.x() == 0F && target.z() == 0F && blend.current.x() == 0F && blend.current.z() == 0F) {
             spiderWallBlends.remove(entity);
             return null;
          }
          blend.previous = blend.current;
          blend.current = blendSpiderWall(blend.previous, target, 0.2F);
          if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
             && Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
             blend.current = target;
          blend.tick = tick;
       }
       return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0F, 1F));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
       return new SpiderWallPose(
          Mth.lerp(weight, from.x(), to.x()),
          Mth.lerp(weight, from.z(), to.z()),
          Mth.lerp(weight, from.offsetX(), to.offsetX()),
          Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
    }

    private SpiderWallPose spiderWallTarget(SpiderProwlerEntity entity, SpiderWallBlend blend) {
       var upright = new SpiderWallPose(0F, 0F, 0D, 0D);
       long tick = entity.tickCount;
       // After the pose stops being active, the wall probe keeps running for up to three ticks.
       // Dead or riding entities go upright at once.
       if (entity.isSpiderWallPoseActive()) {
          blend.lastActiveTick = tick;
       } else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
          return upright;
       }
       var box = entity.getBoundingBox();
       var level = entity.level();
       double clearance = box.getYsize() * 0.5D;
       // Probes downward by half the box height. The tilt is the fraction of that distance that is
       // free. For example, a height of 1 and a probe result of -0.25 give tilt 0.5. Ground
       // directly below gives upright.
       double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0D, -clearance, 0D)), -clearance);
       if (clearance <= 1.0E-6D || down >= -1.0E-6D)
          return upright;
       float tilt = (float) Mth.clamp(-down / clearance, 0D, 1D);
       var face = entity.syncedSpiderWallFace();
       var contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
       // Without a face or contact, the last target is kept for up to three ticks, rescaled so its
       // magnitude equals the current tilt. For example, last x = 1 and tilt 0.4 give x = 0.4.
       if (face == null && contact == null) {
          if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
             return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
          return upright;
       }
       blend.lastContactTick = tick;
       blend.wallFace = face == null ? contact.direction() : face;
       int x = blend.wallFace.getStepX();
       int z = blend.wallFace.getStepZ();
       // The distance from the entity's centre to the bounding-box side facing the wall.
       double edge = x > 0 ? box.maxX - entity.getX()
          : x < 0 ? entity.getX() - box.minX
          : z > 0 ? box.maxZ - entity.getZ()
          : entity.getZ() - box.minZ;
       double distance = edge + (contact == null ? 0D : contact.gap());
       // For example, stepX = 1, edge 0.3, gap 0.1 and tilt 1 give (1, 0, 0.4, 0). The gap is only
       // added when the contact came from a search.
       blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
       return blend.lastWallTarget;
    }

    /**
     * Translates first, then rolls 90·x degrees about Z and pitches -90·z degrees about X. A null
     * pose leaves the stack unchanged.
     */
    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
       if (wall == null)
          return;
       stack.translate(wall.offsetX(), 0D, wall.offsetZ());
       stack.mulPose(Axis.ZP.rotationDegrees(90F * wall.x()));
       stack.mulPose(Axis.XP.rotationDegrees(-90F * wall.z()));
    }

}
