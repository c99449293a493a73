/*
 * Draws this GeckoLib entity at a base scale of 1.3 and gives other client code per-bone
 * world-space frames and default model bounds. geckoRendererBones repeats the renderer's scaling,
 * rotation and animation steps on a fresh PoseStack. It then walks the bone tree and turns each
 * selected bone's matrix into an origin and three axis vectors. During drawing, four mutable
 * fields act as scoped state: render, actuallyRender and geckoGlowPass set them and restore the
 * previous values in finally blocks. renderRecursively, renderCubesOfBone and renderCube read them
 * to choose between a debug marker, GPU mesh sampling, custom cube geometry and the default path.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.WebFunnelEntity;
import net.lanvirel.entity.model.WebFunnelModel;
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

public class WebFunnelRenderer extends GeoEntityRenderer<WebFunnelEntity> implements GeckoRendererBoneSource,
        GeckoRendererBoundsSource {
  /**
   * Non-null only inside actuallyRender while a mesh is being captured; bones are then sampled
   * into it instead of emitting vertices.
   */
  private AnimatedWorldMesh.Capture gpuCapture;
  /**
   * Set only during geckoGlowPass; while non-null, renderCube drops cubes that GlowMaskSupport
   * reports as not visible, and renderCubesOfBone skips the Iris cube path.
   */
  private net.minecraft.resources.ResourceLocation geckoGlowMask;
  /**
   * Inverse of the pose at render entry, set only while ground debug drawing is enabled, so bone
   * matrices can be turned back into offsets from the entity.
   */
  private org.joml.Matrix4f geckoGroundDrawInverse;
  /**
   * Interpolated entity position plus render offset; it is paired with the inverse matrix and
   * non-null under the same condition.
   */
  private Vec3 geckoGroundDrawOrigin;

  public WebFunnelRenderer(EntityRendererProvider.Context context) {
    super(context, new WebFunnelModel());
    this.shadowRadius = 1f;
  }

  /**
   * Visible entities always use the translucent entity type with the entity texture; only
   * invisible ones fall back to GeckoLib's own choice.
   */
  @Override public net.minecraft.client.renderer.RenderType getRenderType(WebFunnelEntity animatable, net.minecraft.resources.ResourceLocation texture, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
    if (animatable.isInvisible()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
    return net.minecraft.client.renderer.RenderType.entityTranslucent(getTextureLocation(animatable));
  }

  @Override
  public void preRender(PoseStack poseStack, WebFunnelEntity animatable, BakedGeoModel model,
      MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
      int packedLight, int packedOverlay, int colour) {
    // These two bones are hidden on every pre-render pass, so their cubes are not drawn.
    model.getBone("hitbox").ifPresent(b -> b.setHidden(true));
    model.getBone("tag_name").ifPresent(b -> b.setHidden(true));
    // GeckoLib applies these scales in super.preRender; geckoRendererBones and
    // geckoRendererDefaultBounds hardcode the same 1.3 so their numbers match the drawn model.
    float origScaleWidth = 1.3f;
    this.scaleHeight = origScaleWidth;
    this.scaleWidth = origScaleWidth;
    float geckoPreviewScale = animatable.geckoPreviewScale();
    // The preview scale is skipped on re-render passes so it is not multiplied onto the same stack
    // twice.
    if (!isReRender && geckoPreviewScale != 1.0f) {
      poseStack.scale(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
    }
    super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
        packedLight, packedOverlay, colour);
  }

  /**
   * Returns an empty map for other entity types or a non-finite scale; for example, a preview
   * scale of 2 gives visualScale 2.6. The stack starts at identity, so every frame is relative to
   * the interpolated position until origin is added.
   */
  @Override
  public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
    if (!(rawEntity instanceof WebFunnelEntity entity)) return Map.of();
    BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
    PoseStack stack = new PoseStack();
    float visualScale = 1.3f * entity.geckoPreviewScale();
    if (!Float.isFinite(visualScale)) return Map.of();
    stack.scale(visualScale, visualScale, visualScale);
    boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
    float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
    float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
    float netHeadYaw = headYaw - bodyYaw;
    // Worked example for a mounted entity: head 100°, vehicle body 0° gives clamped 85 and body
    // 15; 85² exceeds 2500 (50²), so body becomes 32 and netHeadYaw 68.
    if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
      bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
      float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
      bodyYaw = headYaw - clamped;
      if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
      netHeadYaw = headYaw - bodyYaw;
    }
    // Sleeping entities are shifted against the bed direction by the standing eye height minus
    // 0.1.
    if (entity.getPose() == Pose.SLEEPING) {
      Direction bed = entity.getBedOrientation();
      if (bed != null) {
        float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
        stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
      }
    }
    float nativeScale = entity.getScale();
    stack.scale(nativeScale, nativeScale, nativeScale);
    applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
    float limbSwing = 0;
    float limbAmount = 0;
    // Limb motion stays zero when riding or dead; babies swing three times as fast, and the amount
    // is capped at 1.
    if (!shouldSit && entity.isAlive()) {
      limbAmount = entity.walkAnimation.speed(partialTick);
      limbSwing = entity.walkAnimation.position(partialTick);
      if (entity.isBaby()) limbSwing *= 3f;
      limbAmount = Math.min(1f, limbAmount);
    }
    float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
    Vec3 velocity = entity.getDeltaMovement();
    // Counts as moving only if the mean absolute horizontal velocity reaches the threshold and
    // there is some limb motion.
    boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity) && limbAmount != 0f;
    AnimationState<WebFunnelEntity> state =
        new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
    state.setData(DataTickets.TICK, entity.getTick(entity));
    state.setData(DataTickets.ENTITY, entity);
    state.setData(DataTickets.ENTITY_MODEL_DATA,
        new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
    getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
    // Poses the shared baked model's bones for this instance; the walk below reads those posed
    // bones.
    getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
    // This lift comes before both the model frame and the bone walk, so it applies to every
    // returned frame.
    stack.translate(0f, 0.01f, 0f);
    LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
    Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
        Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
    GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
    // Non-finite frames are dropped, never stored.
    if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
    Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
    // The walk is limited to the hierarchy that selectedHierarchy derives from the requested
    // names.
    java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
        sourceModel.topLevelBones(), requested, bone -> bone.getName(), GeoBone::getChildBones);
    for (GeoBone root : sourceModel.topLevelBones()) {
      // Caps the result at 1024 entries across all roots.
      if (result.size() >= 1024) break;
      geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
    }
    return Map.copyOf(result);
  }

  /**
   * Applies GeckoLib's bone transforms in render order and records the frame at the pivot. It then
   * moves off the pivot so children start from the bone's own frame; the finally block keeps push
   * and pop balanced.
   */
  private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
      Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, java.util.Set<?> selected) {
    // A bone outside the selected set is cut off together with its whole subtree; depth beyond 128
    // also stops the walk.
    if (result.size() >= 1024
        || depth > 128
        || selected != null && !selected.contains(bone)) return;
    stack.pushPose();
    try {
      RenderUtil.translateMatrixToBone(stack, bone);
      RenderUtil.translateToPivotPoint(stack, bone);
      RenderUtil.rotateMatrixAroundBone(stack, bone);
      RenderUtil.scaleMatrixForBone(stack, bone);
      // A null requested set records every bone walked.
      if (requested == null || requested.contains(bone.getName())) {
        Matrix4f m = stack.last().pose();
        Vector3f p = m.transformPosition(new Vector3f());
        // Each axis is the transformed unit point minus the transformed origin, so it carries
        // rotation and scale; an unrotated bone under a scale of 1.3 yields x axis (1.3, 0, 0).
        Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
        Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
        Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
        GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
            new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
            new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
        if (frame.finite()) result.put(bone.getName(), frame);
      }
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
   * The previous capture is saved and cleared so nested calls cannot sample into an outer mesh.
   * Alpha comes from the top byte of color: 0x80FF0000 gives alpha 128/255 ≈ 0.50, red 1, green 0,
   * blue 0.
   */
  @Override
  public void actuallyRender(PoseStack stack, WebFunnelEntity entity, BakedGeoModel model,
      RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
      float partial, int light, int overlay, int color) {
    AnimatedWorldMesh.Capture previous = gpuCapture;
    gpuCapture = null;
    try {
      if (!reRender && AnimatedWorldMesh.available() && type != null) {
        ResourceLocation texture = getTextureLocation(entity);
        AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
        if (mesh != null)
          gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
      }
      super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
      // submit casts buffers to BufferSource, so a captured mesh needs that buffer type.
      if (gpuCapture != null)
        gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
            ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
    } finally {
      gpuCapture = previous;
    }
  }

  @Override
  public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
      int light, int overlay, int color) {
    // While a capture is active, bones are only sampled, and no vertices go to the consumer; the
    // Iris path returns only if CubeGeometrySupport handled the bone.
    if (gpuCapture != null) gpuCapture.sample(bone, stack);
    else if (AnimatedWorldMesh.usesIrisEntityBuffers()
        && geckoGlowMask == null
        && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
    else super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
  }

  @Override
  public double[] geckoRendererDefaultBounds(Entity raw) {
    if (!(raw instanceof WebFunnelEntity entity)) return new double[3];
    double scale = 1.3 * entity.geckoPreviewScale();
    BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
    return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
  }

/**
 * Runs draw with the glow mask set and restores the previous mask even if draw throws, so passes
 * can nest.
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
  public void render(WebFunnelEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
    Matrix4f beforeInverse = geckoGroundDrawInverse;
    Vec3 beforeOrigin = geckoGroundDrawOrigin;
    try {
      if (AnimationGroundSupport.debugDrawEnabled(entity)) {
        geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
        geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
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
  public void renderRecursively(PoseStack stack, WebFunnelEntity entity, GeoBone bone, RenderType type,
      MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light,
      int overlay, int colour) {
    // Only on the first pass, for marker bones: rebuilds the bone transform on a copy of the
    // current pose. Multiplying by the inverse entry pose gives the offset from the entity, which
    // is added to the world origin.
    if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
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
  public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
    // Glow-mask filtering comes first; CubeGeometrySupport may draw the cube itself, and only
    // otherwise does the default renderer run.
    if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
    if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
    super.renderCube(stack, cube, vertices, light, overlay, color);
  }
}
