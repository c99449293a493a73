/*
 * Draws the TORMENTOR entity through GeckoLib at a tenth of model scale, and also answers queries
 * for world-space bone frames and default bounds without drawing anything. Cube output goes to a
 * GPU mesh capture, to CubeGeometrySupport, or to GeckoLib's own cube path. The per-render fields
 * (capture, glow mask, ground-debug inverse and origin) are saved before a call and restored in
 * finally, so nested calls each see their own values. geckoRendererBones replays the render
 * transforms on a fresh PoseStack, runs the animations, then walks the bone tree recording frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.entity.model.TORMENTORModel;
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

public class TORMENTORRenderer extends GeoEntityRenderer<TORMENTOREntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
public TORMENTORRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TORMENTORModel());
		this.shadowRadius = 20;
	}
	/**
	 * Set only inside actuallyRender when a mesh was selected; while it is set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only during geckoGlowPass; it makes renderCube keep just the cubes visible in this
	 * mask, and it turns off the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
/**
 * Inverse of the pose matrix on entry to render, or null when ground debug drawing is off for this
 * entity.
 */
private Matrix4f geckoGroundDrawInverse;
private Vec3 geckoGroundDrawOrigin;

	@Override
	public RenderType getRenderType(TORMENTOREntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		// Invisible entities keep the parent's render type; otherwise cutout with no culling, so
		// both faces of each cube draw.
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TORMENTOREntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden so they never produce geometry.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// GeckoLib's preRender consumes scaleHeight and scaleWidth; the same 0.1 factor is
		// repeated in geckoRendererBones and geckoRendererDefaultBounds, so all three must change
		// together.
		float scale = 0.1f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Skipped on re-render passes, and when the preview scale is exactly 1, since that would
		// change nothing.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TORMENTOREntity entity) {
		// Zero keeps the body upright while the death animation plays.
		return 0.0F;
	}
	@Override
public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
	if (!(rawEntity instanceof TORMENTOREntity entity)) return Map.of();
	BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
	PoseStack stack = new PoseStack();
	float visualScale = 0.1f * entity.geckoPreviewScale();
	// A NaN or infinite preview scale yields no frames rather than poisoned matrices.
	if (!Float.isFinite(visualScale)) return Map.of();
	stack.scale(visualScale, visualScale, visualScale);
	boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
	float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
	float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
	float netHeadYaw = headYaw - bodyYaw;
	// When riding a living vehicle, body yaw follows the vehicle and head yaw is clamped to ±85°
	// from it. Past ±50° (2500 is 50 squared) the body turns a further fifth toward the head.
	// Example: head 100, vehicle 0 gives clamped 85, body 15+17=32, net head yaw 68.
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
			// A sleeping entity is shifted along the bed direction by standing eye height minus
			// 0.1.
			float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
			stack.translate(-bed.getStepX() * offset, 0.0, -bed.getStepZ() * offset);
		}
	}
	float nativeScale = entity.getScale();
	stack.scale(nativeScale, nativeScale, nativeScale);
	// Same rotation step the drawn model gets, so recorded frames line up with what is rendered.
	this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
	float limbSwing = 0.0F;
	float limbAmount = 0.0F;
	// Limb motion is zero while riding or dead; babies swing three times faster and the amount is
	// capped at 1.
	if (!shouldSit && entity.isAlive()) {
		limbAmount = entity.walkAnimation.speed(partialTick);
		limbSwing = entity.walkAnimation.position(partialTick);
		if (entity.isBaby()) limbSwing *= 3.0F;
		limbAmount = Math.min(1.0F, limbAmount);
	}
	float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
	Vec3 velocity = entity.getDeltaMovement();
	// Moving means the mean of |x| and |z| velocity reaches the threshold, e.g. 0.03 and 0.01 give
	// 0.02, and the limb amount is nonzero.
	boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
	AnimationState<TORMENTOREntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
	state.setData(DataTickets.TICK, entity.getTick(entity));
	state.setData(DataTickets.ENTITY, entity);
	state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
	// Extra state data must be added before handleAnimations poses the bones.
	this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
	this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
	// The lift is applied after animation and before any frame is read, so every recorded frame
	// includes it.
	stack.translate(0.0, 0.01, 0.0);
	LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
	// Frames are offsets from this interpolated world position.
	Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
	GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
	if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
	java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
	// selectedHierarchy limits the walk to the requested bones and their path; a null requested
	// set records every walked bone.
	java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
	for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
		// The 1024-entry cap counts the model frame too.
		if (result.size() >= 1024) break;
		TORMENTORRenderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
	}
	return Map.copyOf(result);
}
private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
	// A bone outside the selected hierarchy is skipped along with all its children; depth beyond
	// 128 also stops the descent.
	if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
	stack.pushPose();
	// popPose sits in finally so the early return inside the child loop still leaves the stack
	// balanced.
	try {
		// Same transform order GeckoLib uses when drawing a bone, so the matrix matches the
		// rendered one.
		software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
		software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
		software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
		software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
		if (requested == null || requested.contains(bone.getName())) {
			Matrix4f m = stack.last().pose();
			// The axes are images of unit vectors minus the origin, so their lengths carry the
			// combined scale, e.g. 0.1 at preview and entity scale 1 with an unscaled bone.
			Vector3f p = m.transformPosition(new Vector3f());
			Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
			Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
			Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
			GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x(), p.y(), p.z()), new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()), new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()), new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
			if (frame.finite()) result.put(bone.getName(), frame);
		}
		// Undoing the pivot before the children lets them start from the bone's position rather
		// than its pivot.
		software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
		for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
			if (result.size() >= 1024) return;
			TORMENTORRenderer.geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
		}
	} finally {
		stack.popPose();
	}
}
	@Override
	public void actuallyRender(PoseStack stack, TORMENTOREntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// Saved and restored in finally, so a nested call cannot leak or clear the outer capture.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture happens only on the first pass; the alpha comes from the top byte of the
			// ARGB colour.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				// Translucency is detected by comparing with entityTranslucent for the same
				// texture.
				if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted after super has walked every bone, so all samples are in. Example: colour
			// 0xFF8040C0 gives RGB about 0.50, 0.25, 0.75 and alpha 1.
			if (this.gpuCapture != null) this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}
@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// The CubeGeometrySupport path is tried only with Iris entity buffers and no glow pass; if
		// it returns false, GeckoLib draws the bone.
		if (this.gpuCapture != null) this.gpuCapture.sample(bone, stack);
		else if (!AnimatedWorldMesh.usesIrisEntityBuffers() || this.geckoGlowMask != null || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled three-element array.
		if (!(raw instanceof TORMENTOREntity entity)) return new double[3];
		double scale = 0.1 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Uses the same 0.1 × preview × entity scale chain as the bone frames, e.g. preview 1 and
		// scale 2 give 0.2 on each axis.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}
/**
 * Sets the glow mask for the duration of draw and restores the previous one even if draw throws,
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
	@Override
	public void render(TORMENTOREntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse lets renderRecursively turn a bone matrix back into an offset from
				// the render origin; the origin adds the render offset to the interpolated
				// position.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, TORMENTOREntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Runs only on first passes, with debug data set, for bones that debugDrawMarker asks for.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack seeded with the current pose leaves the real render stack
			// untouched.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying by the saved inverse removes the transform present at render entry,
			// leaving the bone's offset from the entity.
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x(), point.y(), point.z());
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}
	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass only cubes visible in the mask draw; the helper goes first and
		// GeckoLib's renderCube is the fallback when it returns false.
		if (this.geckoGlowMask == null || GlowMaskSupport.visible(cube, this.geckoGlowMask)) if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
