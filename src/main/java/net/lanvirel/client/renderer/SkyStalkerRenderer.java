/*
 * Renders the sky stalker entity through GeckoLib at a fixed 1.8 scale, and also exports the posed
 * model as world-space bone frames and scaled bounds for other client code. Normal drawing runs
 * render, then preRender, then actuallyRender, which may open a GPU mesh capture; while it is
 * open, renderCubesOfBone samples each bone into that capture instead of emitting vertices, and
 * the capture is submitted once the bone walk finishes. geckoRendererBones replays the entity's
 * body rotation, animation and bone transforms on a fresh PoseStack to build named frames without
 * drawing anything. The fields gpuCapture, geckoGlowMask and the two ground-debug fields are
 * per-pass state, each saved and restored in finally blocks so nested or re-entrant passes keep
 * the outer value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.SkyStalkerEntity;
import net.lanvirel.entity.model.SkyStalkerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SkyStalkerRenderer extends GeoEntityRenderer<SkyStalkerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
public SkyStalkerRenderer(EntityRendererProvider.Context context) {
super(context,new SkyStalkerModel());
// Radius, in blocks, of the ground shadow drawn under the entity.
this.shadowRadius = 0.5f;
addRenderLayer(new net.lanvirel.entity.layer.SkyStalkerLayer(this));
}

@Override
public RenderType getRenderType(SkyStalkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
// Invisible entities keep the superclass render type; visible ones use a cutout type with culling
// off, built from getTextureLocation rather than the texture argument.
if (animatable.isInvisible()) {
return super.getRenderType(animatable, texture, bufferSource, partialTick);
}
return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
}

/**
 * Set only inside actuallyRender when a mesh was selected; renderCubesOfBone checks it to decide
 * between sampling and drawing.
 */
private AnimatedWorldMesh.Capture gpuCapture;

@Override
public void preRender(PoseStack poseStack, SkyStalkerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
// Hiding these helper bones keeps them out of every drawn pass.
model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
model.getBone("tag_name").ifPresent(bone -> {
bone.setHidden(true);
});
float s = 1.8f;
this.scaleHeight = s;
this.scaleWidth = s;
float previewScale = animatable.geckoPreviewScale();
// The preview scale multiplies the pose only on the first pass; re-render passes reach here with
// isReRender true and skip it.
if (!isReRender && previewScale != 1.0F) {
poseStack.scale(previewScale, previewScale, previewScale);
}
super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
}

@Override
public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
if (rawEntity instanceof SkyStalkerEntity) {
SkyStalkerEntity animatable = (SkyStalkerEntity)rawEntity;
BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
PoseStack poseStack = new PoseStack();
// A NaN or infinite preview scale yields no frames at all rather than non-finite positions.
float s = 1.8f * animatable.geckoPreviewScale();
if (!Float.isFinite(s)) {
return Map.of();
}
poseStack.scale(s, s, s);
boolean seated = animatable.isPassenger() && animatable.getVehicle() != null;
float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, animatable.yBodyRotO, animatable.yBodyRot);
float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, animatable.yHeadRotO, animatable.yHeadRot);
float netHeadYaw = headYaw - bodyYaw;
// When riding a living vehicle, the body follows the vehicle's yaw but the head may turn at most
// 85 degrees from it. Example: head 100, vehicle body 0 gives offset 100, clamped to 85, body 15;
// since 85 squared is 7225, above 2500 (that is, past 50 degrees), body gains 17 and becomes 32,
// so netHeadYaw is 68.
if (seated && animatable.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
float yawLimit = 85.0F;
float yawOffset = net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw);
float clampedYawOffset = net.minecraft.util.Mth.clamp(yawOffset, -yawLimit, yawLimit);
bodyYaw = headYaw - clampedYawOffset;
if (clampedYawOffset * clampedYawOffset > 2500f) {
bodyYaw += clampedYawOffset * 0.2F;
}
netHeadYaw = headYaw - bodyYaw;
}
// A sleeping entity is shifted against its bed direction by standing eye height minus 0.1, so the
// frames line up with the body lying in the bed.
if (animatable.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
net.minecraft.core.Direction bedDirection = animatable.getBedOrientation();
if (bedDirection != null) {
float eyeHeightOffset = animatable.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
poseStack.translate(-bedDirection.getStepX() * eyeHeightOffset, 0.0D, -bedDirection.getStepZ() * eyeHeightOffset);
}
}
float scale = animatable.getScale();
poseStack.scale(scale, scale, scale);
float animProgress = animatable.tickCount + partialTick;
applyRotations(animatable, poseStack, animProgress, bodyYaw, partialTick, scale);
float limbSwing = 0;
float limbSwingAmount = 0;
// Limb swing stays zero while seated or dead; babies swing three times as fast, and the swing
// amount is capped at 1.
if (!seated && animatable.isAlive()) {
limbSwingAmount = animatable.walkAnimation.speed(partialTick);
limbSwing = animatable.walkAnimation.position(partialTick);
if (animatable.isBaby())
limbSwing *= 3f;
if (limbSwingAmount > 1f)
limbSwingAmount = 1f;
}
float headPitch = net.minecraft.util.Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
net.minecraft.world.phys.Vec3 movement = animatable.getDeltaMovement();
// Counts as moving only when the mean of the absolute x and z speeds reaches the motion threshold
// and the limbs are actually swinging.
boolean moving = (float)(Math.abs(movement.x) + Math.abs(movement.z)) / 2f >= getMotionAnimThreshold(animatable) && limbSwingAmount != 0;
software.bernie.geckolib.animation.AnimationState<SkyStalkerEntity> state = new software.bernie.geckolib.animation.AnimationState(animatable, limbSwing, limbSwingAmount, partialTick, moving);
state.setData(software.bernie.geckolib.constant.DataTickets.TICK, animatable.getTick(animatable));
state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, animatable);
// Yaw and pitch are passed negated, matching what the animation controllers expect as model data.
state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(seated, animatable.isBaby(), -netHeadYaw, -headPitch));
getGeoModel().addAdditionalStateData(animatable, getInstanceId(animatable), state::setData);
// handleAnimations poses the bones of the baked model fetched above; the walk below reads those
// posed bones.
getGeoModel().handleAnimations(animatable, getInstanceId(animatable), state, partialTick);
// This small upward offset is part of every exported frame, including the model frame.
poseStack.translate(0.0F, 0.01F, 0.0F);
java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
net.minecraft.world.phys.Vec3 entityOrigin = new net.minecraft.world.phys.Vec3(
net.minecraft.util.Mth.lerp(partialTick, animatable.xOld, animatable.getX()),
net.minecraft.util.Mth.lerp(partialTick, animatable.yOld, animatable.getY()),
net.minecraft.util.Mth.lerp(partialTick, animatable.zOld, animatable.getZ()));
GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, entityOrigin);
if (modelFrame.finite()) {
result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
}
// Bones outside allowedBones are skipped together with their subtrees; a null requestedNames makes
// the walk export every bone it reaches.
java.util.Set<String> requestedNames = GeckoRendererSources.requestedBones(rawEntity);
java.util.Set<GeoBone> allowedBones = GeckoRendererSources.selectedHierarchy(
model.topLevelBones(), requestedNames,
GeoBone::getName,
GeoBone::getChildBones);
for (GeoBone root : model.topLevelBones()) {
// Output is capped at 1024 entries; the walk enforces the same cap plus a depth limit of 128.
if (result.size() >= 1024) {
break;
}
geckoRendererWalk(poseStack, root, entityOrigin, result, 0, requestedNames, allowedBones);
}
// Callers receive an unmodifiable copy, so later walks cannot change a map already handed out.
return java.util.Map.copyOf(result);
}
return java.util.Map.of();
}

/**
 * Applies each bone's transforms in GeckoLib's order (translate, pivot, rotate, scale), records a
 * frame if the bone was requested, then recurses. The popPose in finally keeps the shared
 * PoseStack balanced on every return path.
 */
private static void geckoRendererWalk(
PoseStack poseStack,
GeoBone bone,
net.minecraft.world.phys.Vec3 entityOrigin,
Map<String, GeckoRendererBoneFrame> result,
int depth,
java.util.Set<String> requestedNames,
java.util.Set<?> allowedBones) {
if (result.size() >= 1024 || depth > 128 || allowedBones != null && !allowedBones.contains(bone)) {
return;
}
poseStack.pushPose();
try {
RenderUtil.translateMatrixToBone(poseStack, bone);
RenderUtil.translateToPivotPoint(poseStack, bone);
RenderUtil.rotateMatrixAroundBone(poseStack, bone);
RenderUtil.scaleMatrixForBone(poseStack, bone);
if (requestedNames == null || requestedNames.contains(bone.getName())) {
Matrix4f pose = poseStack.last().pose();
// Axes are the transformed unit points minus the transformed origin, so they carry rotation and
// scale; for example, a bone scaled by 2 yields axes of length 2. The position is the origin
// offset added to the interpolated entity position.
Vector3f origin = pose.transformPosition(new Vector3f());
Vector3f xAxis = pose.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
Vector3f yAxis = pose.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
Vector3f zAxis = pose.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
entityOrigin.add(origin.x, origin.y, origin.z),
new net.minecraft.world.phys.Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z),
new net.minecraft.world.phys.Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z),
new net.minecraft.world.phys.Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z));
if (frame.finite()) {
result.put(bone.getName(), frame);
}
}
// Stepping back off the pivot before the children keeps each child's translation relative to this
// bone's origin.
RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
for (GeoBone child : bone.getChildBones()) {
if (result.size() >= 1024) {
return;
}
geckoRendererWalk(poseStack, child, entityOrigin, result, depth + 1, requestedNames, allowedBones);
}
} finally {
poseStack.popPose();
}
}

@Override
public void actuallyRender(PoseStack poseStack, SkyStalkerEntity animatable, BakedGeoModel model, RenderType renderType,
MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
int packedLight, int packedOverlay, int colour) {
// Save and clear gpuCapture so a nested render pass cannot overwrite the
// outer capture; it is restored once this pass finishes.
AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
this.gpuCapture = null;
try {
// The capture is only tried on the first pass. Alpha comes from the top byte of colour; for
// example, 0x80 gives about 0.502.
if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
ResourceLocation texture = getTextureLocation(animatable);
AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0F);
if (mesh != null) {
// The translucent flag is true only when the render type equals the entity-translucent type for
// this texture.
this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
}
}
super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
isReRender, partialTick, packedLight, packedOverlay, colour);
// By now renderCubesOfBone has sampled every drawn bone into the capture. The cast requires
// bufferSource to be a BufferSource whenever a capture exists; colour bytes run in alpha, red,
// green, blue order.
if (this.gpuCapture != null) {
this.gpuCapture.submit(
renderType,
(MultiBufferSource.BufferSource)bufferSource,
packedLight,
packedOverlay,
((colour >> 16) & 0xFF) / 255.0F,
((colour >> 8) & 0xFF) / 255.0F,
(colour & 0xFF) / 255.0F,
(colour >>> 24) / 255.0F);
}
} finally {
this.gpuCapture = previousCapture;
}
}

@Override
public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
int packedLight, int packedOverlay, int colour) {
// While capturing, bones are recorded with their current pose and no vertices are emitted.
if (this.gpuCapture != null) {
this.gpuCapture.sample(bone, poseStack);
return;
}
// With Iris entity buffers in use, and outside a glow pass, custom bone geometry replaces
// GeckoLib's cube output whenever it reports that it handled the bone.
if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour)) {
return;
}
super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
}

@Override
public double[] geckoRendererDefaultBounds(Entity rawEntity) {
if (rawEntity instanceof SkyStalkerEntity) {
SkyStalkerEntity animatable = (SkyStalkerEntity)rawEntity;
// Bounds use the same 1.8 times preview scale times entity scale on all three axes; other entity
// types get three zeros.
double preferredScale = 1.8 * animatable.geckoPreviewScale();
BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), preferredScale * animatable.getScale(), preferredScale * animatable.getScale(), preferredScale * animatable.getScale());
}
return new double[3];
}

/**
 * Non-null only while geckoGlowPass runs its draw callback.
 */
private ResourceLocation geckoGlowMask;
private Matrix4f geckoGroundDrawInverse;
private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

/**
 * Runs draw with the mask active and restores the previous mask afterwards, even when draw throws,
 * so nested glow passes unwind correctly.
 */
public void geckoGlowPass(ResourceLocation mask, Runnable draw) {
ResourceLocation previous = this.geckoGlowMask;
try {
this.geckoGlowMask = mask;
draw.run();
} finally {
this.geckoGlowMask = previous;
}
}

@Override
public void render(SkyStalkerEntity entity, float entityYaw, float partialTick,
PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
Matrix4f previousInverse = this.geckoGroundDrawInverse;
net.minecraft.world.phys.Vec3 previousOrigin = this.geckoGroundDrawOrigin;
try {
if (AnimationGroundSupport.debugDrawEnabled(entity)) {
// The inverse of the incoming pose lets renderRecursively turn a bone's full pose back into an
// offset from the entity; the origin is the interpolated position plus the render offset.
this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(
net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
} else {
this.geckoGroundDrawInverse = null;
this.geckoGroundDrawOrigin = null;
}
super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
} finally {
this.geckoGroundDrawInverse = previousInverse;
this.geckoGroundDrawOrigin = previousOrigin;
}
}

@Override
public void renderRecursively(PoseStack poseStack, SkyStalkerEntity entity, GeoBone bone, RenderType renderType,
MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
int packedLight, int packedOverlay, int colour) {
// Rebuilds the bone transform on a copy so the drawing PoseStack is untouched, then converts it
// through the stored inverse into a world position for the ground debug marker.
if (!isReRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
PoseStack debugPose = new PoseStack();
debugPose.mulPose(poseStack.last().pose());
RenderUtil.translateMatrixToBone(debugPose, bone);
RenderUtil.translateToPivotPoint(debugPose, bone);
RenderUtil.rotateMatrixAroundBone(debugPose, bone);
RenderUtil.scaleMatrixForBone(debugPose, bone);
Vector3f localBonePos = new Matrix4f(this.geckoGroundDrawInverse).mul(debugPose.last().pose()).transformPosition(new Vector3f());
net.minecraft.world.phys.Vec3 bonePos = this.geckoGroundDrawOrigin.add(localBonePos.x, localBonePos.y, localBonePos.z);
AnimationGroundSupport.debugDraw(entity, bone.getName(), bonePos.x, bonePos.y, bonePos.z, partialTick);
}
super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
}

@Override
public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
int packedLight, int packedOverlay, int colour) {
// During a glow pass, cubes that the mask marks as not visible are left out.
if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
return;
}
// Custom cube geometry takes over when it reports success; otherwise GeckoLib draws the cube.
if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) {
return;
}
super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
}
}
