/*
 * Renders the shadow clone through GeckoLib at a size taken from a world-dependent scale
 * procedure, drawn translucent unless the entity is invisible. Besides drawing, it rebuilds the
 * animated pose on a fresh PoseStack to give callers per-bone world-space frames and scaled model
 * bounds through its two source interfaces. While drawing, actuallyRender may open a GPU mesh
 * capture that renderCubesOfBone feeds in place of emitting vertices, and render keeps an inverse
 * pose so renderRecursively can place debug ground markers in world space. The capture, glow mask
 * and ground-draw fields are per-call state that each entry point sets and then restores in a
 * finally block, so nested calls leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.layer.DiabolosShadowCloneLayer;
import net.lanvirel.entity.model.DiabolosShadowCloneModel;
import net.lanvirel.procedures.ArachnoidShadowScaleProcedure;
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

public class DiabolosShadowCloneRenderer extends GeoEntityRenderer<DiabolosShadowCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only during the super call inside actuallyRender, and only when a mesh was selected;
	 * renderCubesOfBone checks it to send bones to the capture instead of the vertex buffer.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	public DiabolosShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new DiabolosShadowCloneModel());
		this.shadowRadius = 2f;
		this.addRenderLayer(new DiabolosShadowCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(DiabolosShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible clones use the parent's choice; otherwise the type is always entityTranslucent
		// with the entity's own texture, and the texture argument is ignored.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, DiabolosShadowCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pass, so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		Level world = animatable.level();
		// One factor feeds both scaleHeight and scaleWidth, so the model always scales uniformly.
		float scale = (float) ArachnoidShadowScaleProcedure.execute(world);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview factor is applied only on the first pass, so re-render passes don't multiply
		// it in again.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(DiabolosShadowCloneEntity entityLivingBaseIn) {
		return 0;
	}

	/**
	 * Rebuilds the drawn pose without drawing: world scale times preview scale, seat yaw, sleeping
	 * offset, native scale, body rotation, then the animation controllers. It records a model
	 * frame and one frame per requested bone. Returns an empty map for other entity types or a
	 * non-finite scale.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity source, float partialTick) {
		if (!(source instanceof DiabolosShadowCloneEntity entity))
			return Map.of();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		Level world = entity.level();
		float scale = (float) ArachnoidShadowScaleProcedure.execute(world) * entity.geckoPreviewScale();
		// A NaN or infinite factor would make every matrix and frame non-finite, so nothing is
		// returned.
		if (!Float.isFinite(scale))
			return Map.of();
		poseStack.scale(scale, scale, scale);
		boolean seated = entity.isPassenger() && entity.getVehicle() != null;
		float headBodyDiff = 0.0F;
		float netHeadYaw = 0.0F;
		float headPitch = 0.0F;
		float limbSwingAmount = 0.0F;
		float limbSwing = 0.0F;
		float ageInTicks = entity.tickCount + partialTick;
		float nativeScale = entity.getScale();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		headBodyDiff = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
		netHeadYaw = headBodyDiff;
		// When seated, the body turns with the vehicle and the head is clamped to ±85°. Example:
		// head 100°, vehicle body 0° gives clamped 85 and bodyYaw 15; since 85² = 7225 > 2500,
		// bodyYaw becomes 15 + 17 = 32 and netHeadYaw 68.
		if (seated && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw), -85.0F, 85.0F);
			bodyYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			// A sleeping entity is shifted against its bed direction by its standing eye height
			// minus 0.1.
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float eyePos = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-direction.getStepX() * eyePos, 0.0F, -direction.getStepZ() * eyePos);
			}
		}
		poseStack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, poseStack, ageInTicks, bodyYaw, partialTick, nativeScale);
		// Limb swing stays zero for seated or dead entities; babies swing three times as fast, and
		// the amount is capped at 1.
		if (!seated && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 motion = entity.getDeltaMovement();
		// The average of the absolute horizontal speeds is compared with the threshold. Example: x
		// 0.1 and z 0.05 give 0.075, and that counts only if limbSwingAmount is also non-zero.
		boolean motionAffected = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2f >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<DiabolosShadowCloneEntity> animationstate = new AnimationState<DiabolosShadowCloneEntity>(entity, limbSwing, limbSwingAmount, partialTick, motionAffected);
		long instanceId = this.getInstanceId(entity);
		animationstate.setData(DataTickets.TICK, entity.getTick(entity));
		animationstate.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated.
		animationstate.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(seated, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, instanceId, animationstate::setData);
		this.getGeoModel().handleAnimations(entity, instanceId, animationstate, partialTick);
		// A lift of 0.01 is applied before any bone frame is taken, so every recorded frame
		// includes it.
		poseStack.translate(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// The interpolated world position is added to each pose-stack position, which turns
		// model-space points into world coordinates.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedBones = GeckoRendererSources.requestedBones(source);
		// The walk is limited to branches in this set; null leaves it unrestricted.
		Set<GeoBone> selectedHierarchy = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : model.topLevelBones()) {
			// Output is capped at 1024 frames, checked here and at every step of the walk.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, origin, frames, 0, requestedBones, selectedHierarchy);
		}
		return Map.copyOf(frames);
	}

	/**
	 * Walks the bones depth first, up to depth 128. It applies each bone's translation, pivot,
	 * rotation and scale in that order, and records a frame for bones that are requested. The
	 * pivot is undone before the children are visited, and push and pop are paired in finally so
	 * the stack stays balanced if a step throws.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requestedBones, Set<?> selectedHierarchy) {
		if (frames.size() >= 1024 || depth > 128 || selectedHierarchy != null && !selectedHierarchy.contains(bone))
			return;
		poseStack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(poseStack, bone);
			RenderUtil.translateToPivotPoint(poseStack, bone);
			RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			RenderUtil.scaleMatrixForBone(poseStack, bone);
			// A null request set means every visited bone is recorded.
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f pose = poseStack.last().pose();
				Vector3f localOrigin = pose.transformPosition(new Vector3f());
				Vector3f localX = pose.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f localY = pose.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f localZ = pose.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				// Each axis is the image of a unit vector minus the image of the origin, so it
				// carries the bone's rotation and scale: a bone scaled by 2 gives an X axis of
				// length 2.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(localOrigin.x, localOrigin.y, localOrigin.z), new Vec3(localX.x - localOrigin.x, localX.y - localOrigin.y, localX.z - localOrigin.z), new Vec3(localY.x - localOrigin.x, localY.y - localOrigin.y, localY.z - localOrigin.z),
						new Vec3(localZ.x - localOrigin.x, localZ.y - localOrigin.y, localZ.z - localOrigin.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, origin, frames, depth + 1, requestedBones, selectedHierarchy);
			}
		} finally {
			poseStack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, DiabolosShadowCloneEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// The capture is cleared before the super call, so nested re-render passes never sample
		// into this capture; finally restores the outer value.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation textureLocation = this.getTextureLocation(animatable);
				// Alpha is the top byte of the ARGB colour: 0x80FFFFFF gives 128/255 ≈ 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, textureLocation, bufferSource, (colour >>> 24) / 255f);
				// The translucency flag matches what getRenderType returns for a visible clone.
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(textureLocation));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// Submission comes after super.actuallyRender, once every bone has been sampled; red,
			// green and blue are unpacked from bits 16, 8 and 0.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, (colour >> 16 & 255) / 255f, (colour >> 8 & 255) / 255f, (colour & 255) / 255f,
						(colour >>> 24) / 255f);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// Three routes: sample into an active capture; use the default when Iris entity buffers
		// are off or a glow pass is running; otherwise try CubeGeometrySupport and fall back to
		// the default if it returns false.
		if (this.gpuCapture != null)
			this.gpuCapture.sample(bone, poseStack);
		else if (!(AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null))
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
		else if (!CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	/**
	 * Model bounds are scaled uniformly by world scale × preview scale × entity scale; other
	 * entity types get three zeros.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity source) {
		if (!(source instanceof DiabolosShadowCloneEntity entity))
			return new double[3];
		Level world = entity.level();
		double scale = ArachnoidShadowScaleProcedure.execute(world) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Non-null only during geckoGlowPass; renderCube skips cubes that GlowMaskSupport reports as
	 * not visible for it.
	 */
	private ResourceLocation geckoGlowMask;

	/**
	 * Runs the pass with the mask set and restores the previous mask even if the pass throws, so
	 * glow passes can nest.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable pass) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	/**
	 * Set only during render when debug drawing is on; renderRecursively uses them to turn bone
	 * matrices back into world positions.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	@Override
	public void render(DiabolosShadowCloneEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f previousInverse = this.geckoGroundDrawInverse;
		Vec3 previousOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse of the entity's base pose later cancels the camera part of each bone
				// matrix, leaving the bone's offset from the render origin.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = previousInverse;
			this.geckoGroundDrawOrigin = previousOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, DiabolosShadowCloneEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// On the first pass only, the bone transform is rebuilt on a copy of the current pose and
		// multiplied by the stored inverse. The resulting offset, added to the stored origin,
		// gives the marker's world position.
		if (!isReRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack tempStack = new PoseStack();
			tempStack.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(tempStack, bone);
			RenderUtil.translateToPivotPoint(tempStack, bone);
			RenderUtil.rotateMatrixAroundBone(tempStack, bone);
			RenderUtil.scaleMatrixForBone(tempStack, bone);
			Vector3f startPos = new Matrix4f(this.geckoGroundDrawInverse).mul(tempStack.last().pose()).transformPosition(new Vector3f());
			Vec3 start = this.geckoGroundDrawOrigin.add(startPos.x, startPos.y, startPos.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), start.x, start.y, start.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, masked-out cubes are skipped entirely; a true return from
		// CubeGeometrySupport means it already drew the cube.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
