/*
 * Draws the tormentor sphere entity with GeckoLib, sized by a procedure-computed visual scale, and
 * also reports bone frames and default bounds to other code. A frame runs through render,
 * actuallyRender, renderRecursively, renderCubesOfBone and renderCube, which share three pieces of
 * per-call state: a GPU mesh capture, a glow-mask texture and a ground-debug inverse matrix with
 * its origin. Each method that sets this state saves the old value and restores it in a finally
 * block, so nested or failing calls leave it as found. geckoRendererBones poses the model on a
 * fresh stack, outside any draw, to give world-space frames for bones.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorSphereEntity;
import net.lanvirel.entity.layer.TormentorSphereLayer;
import net.lanvirel.entity.model.TormentorSphereModel;
import net.lanvirel.procedures.TormentorSphereEntityVisualScaleProcedure;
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

public class TormentorSphereRenderer extends GeoEntityRenderer<TormentorSphereEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh is selected; while non-null, renderCubesOfBone
	 * records bone poses into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only during geckoGlowPass; then renderCube drops cubes that GlowMaskSupport reports
	 * as not visible, and the Iris bone path is skipped.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at the start of render, set only when ground debug drawing is on; it
	 * turns bone poses into offsets from the render origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;
	public TormentorSphereRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorSphereModel());
		// A radius of zero means the base renderer casts no shadow.
		this.shadowRadius = 0;
		this.addRenderLayer(new TormentorSphereLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorSphereEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities get the base choice; otherwise cutout with no culling, using the
		// entity's own texture rather than the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorSphereEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// Written to scaleHeight and scaleWidth on every call, so a changed procedure result shows
		// on the next frame.
		float scale = (float) TormentorSphereEntityVisualScaleProcedure.execute(animatable);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scale is applied on the first pass only, not on re-renders; a value of exactly 1
		// skips the call.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorSphereEntity entity)) return Map.of();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Total scale multiplies visual scale by preview scale, e.g. 2 × 0.5 gives 1; NaN or
		// infinity returns an empty map before anything is posed.
		float scale = (float) TormentorSphereEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(scale)) return Map.of();
		stack.scale(scale, scale, scale);
		boolean sitting = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle, the head offset is clamped
		// to ±85 degrees, and past 50 degrees (50² = 2500) the body turns a further fifth of the
		// span. Example: head 100, vehicle 0 gives span 85, body 15 + 17 = 32, net head yaw 68.
		if (sitting && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float span = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - span;
			if (span * span > 2500.0F) bodyYaw += span * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// Sleeping moves the model back along the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction facing = entity.getBedOrientation();
			if (facing != null) {
				float eye = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-facing.getStepX() * eye, 0.0F, -facing.getStepZ() * eye);
			}
		}
		float body = entity.getScale();
		stack.scale(body, body, body);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, body);
		float walkPos = 0.0F;
		float walkSpeed = 0.0F;
		// Walk values stay zero when riding or dead; baby position is tripled and speed is capped
		// at 1.
		if (!sitting && entity.isAlive()) {
			walkSpeed = entity.walkAnimation.speed(partialTick);
			walkPos = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) walkPos *= 3.0F;
			if (walkSpeed > 1.0F) walkSpeed = 1.0F;
		}
		float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 lookZ = entity.getDeltaMovement();
		// Mean of absolute X and Z velocity; the flag is true only when this reaches the motion
		// threshold and walk speed is non-zero.
		float zDelta = (float) (Math.abs(lookZ.x) + Math.abs(lookZ.z)) / 2.0F;
		boolean ducking = zDelta >= this.getMotionAnimThreshold(entity) && walkSpeed != 0.0F;
		AnimationState<TormentorSphereEntity> state = new AnimationState<>(entity, walkPos, walkSpeed, partialTick, ducking);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(sitting, entity.isBaby(), -netHeadYaw, -pitch));
		// Animations are evaluated here so the bones hold their pose for this partial tick before
		// the walk below reads them.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.010000000149011612F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// Interpolated world position, added to every frame origin.
		Vec3 position = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, position);
		if (modelFrame.finite()) frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// Traversal is limited to this hierarchy; a null set means no limit, and a null
		// requestedBones records every bone.
		Set<GeoBone> visibleBones = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requestedBones, GeoBone::getName, bone -> bone.getChildBones());
		for (GeoBone bone : model.topLevelBones()) {
			// Caps output at 1024 frames.
			if (frames.size() >= 1024) break;
			geckoRendererWalk(stack, bone, position, frames, 0, requestedBones, visibleBones);
		}
		return Map.copyOf(frames);
	}
	/**
	 * Walks bones depth first, with depth capped at 128 and the same 1024-frame cap. Each bone is
	 * translated, moved to its pivot, rotated and scaled; frame axes are the transformed unit
	 * vectors minus the origin, so they keep rotation and scale, e.g. a bone scaled by 2 alone
	 * gives an X axis of (2,0,0). Moving back off the pivot before the children lets them inherit
	 * the bone's transform.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 position, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones, Set<?> visibleBones) {
		if (result.size() >= 1024 || depth > 128 || visibleBones != null && !visibleBones.contains(bone)) return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f matrix = stack.last().pose();
				Vector3f origin = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = matrix.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = matrix.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(position.add(origin.x, origin.y, origin.z), new Vec3(x.x - origin.x, x.y - origin.y, x.z - origin.z), new Vec3(y.x - origin.x, y.y - origin.y, y.z - origin.z), new Vec3(z.x - origin.x, z.y - origin.y, z.z - origin.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, child, position, result, depth + 1, requestedBones, visibleBones);
			}
		} finally {
			// Popping in finally keeps the shared stack balanced even if a child walk throws.
			stack.popPose();
		}
	}
	@Override
	public void actuallyRender(PoseStack stack, TormentorSphereEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partialTick, int light, int overlay, int color) {
		// Clearing first stops nested renders from sampling into an outer capture.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		try {
			// Capture is tried only on the first pass with a known render type; alpha is the top
			// colour byte over 255, e.g. 0x80 gives about 0.502.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partialTick, light, overlay, color);
			// Submitting after the base render lets every bone be sampled first; buffers must be a
			// BufferSource here or the cast fails. The colour is unpacked as ARGB.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255.0F,
						((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// With a capture, the bone pose is recorded and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers and no glow mask, CubeGeometrySupport may draw the whole bone;
		// a false result falls through to the base method.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// A non-matching entity gets three zeros.
		if (!(raw instanceof TormentorSphereEntity entity)) return new double[3];
		double scale = TormentorSphereEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// One uniform factor, visual × preview × entity scale, is used for all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}
	/**
	 * Holds the mask for the duration of draw only, then restores the earlier one, so nested
	 * passes work.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void render(TormentorSphereEntity entity, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f previousInverse = geckoGroundDrawInverse;
		Vec3 previousOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inverting so the live stack matrix stays unchanged.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, stack, buffers, light);
		} finally {
			geckoGroundDrawInverse = previousInverse;
			geckoGroundDrawOrigin = previousOrigin;
		}
	}
	@Override
	public void renderRecursively(PoseStack stack, TormentorSphereEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partialTick, int light, int overlay, int colour) {
		// For a marked bone, the current pose is copied, the bone's transform applied, and the
		// result multiplied by the render-start inverse to get an offset from the entity origin,
		// which is added to the stored world origin.
		if (!reRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack localStack = new PoseStack();
			localStack.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(localStack, bone);
			RenderUtil.translateToPivotPoint(localStack, bone);
			RenderUtil.rotateMatrixAroundBone(localStack, bone);
			RenderUtil.scaleMatrixForBone(localStack, bone);
			Vector3f local = new Matrix4f(geckoGroundDrawInverse).mul(localStack.last().pose()).transformPosition(new Vector3f());
			Vec3 exact = geckoGroundDrawOrigin.add(local.x, local.y, local.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), exact.x, exact.y, exact.z, partialTick);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, reRender, partialTick, light, overlay, colour);
	}
	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// Under a glow mask, hidden cubes are skipped outright.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// A true result means CubeGeometrySupport has already drawn the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
