/*
 * Renders the spider with GeckoLib. Its size comes from RandomSpiderSizeProcedure multiplied by a
 * preview scale, and it uses a cutout no-cull render type unless it is invisible. Outside the
 * draw, geckoRendererBones replays the render transform on a fresh PoseStack: scale, rotations,
 * animation, then a depth-first walk of the bone tree that yields world-space bone frames. Three
 * per-call fields divert drawing: a GPU mesh capture set in actuallyRender, a glow mask set by
 * geckoGlowPass, and a ground-debug inverse set in render. Each is saved and restored in a finally
 * block, so nested or failing calls leave the earlier value in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.lanvirel.entity.model.EnormousSpiderHallucinationModel;
import net.lanvirel.procedures.RandomSpiderSizeProcedure;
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

public class EnormousSpiderHallucinationRenderer
		extends
			GeoEntityRenderer<EnormousSpiderHallucinationEntity>
		implements
			GeckoRendererBoneSource,
			GeckoRendererBoundsSource {
	public EnormousSpiderHallucinationRenderer(EntityRendererProvider.Context context) {
		super(context, new EnormousSpiderHallucinationModel());
		// Fixed shadow radius, not scaled by the random spider size.
		this.shadowRadius = 8f;
	}

	@Override
	public RenderType getRenderType(EnormousSpiderHallucinationEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities fall back to GeckoLib's own choice. Otherwise back faces are drawn
		// and alpha is cut out rather than blended.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, EnormousSpiderHallucinationEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		// Helper bones are re-hidden before every frame so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same value fills both scale fields before super.preRender runs, so width and height
		// scale equally.
		double _giantScale = RandomSpiderSizeProcedure.execute(animatable);
		scaleHeight = ((float) _giantScale);
		scaleWidth = ((float) _giantScale);
		float geckoPreviewScale = animatable.geckoPreviewScale();
		// Applied only on the primary pass, so re-render passes such as layers don't compound it.
		// For example, a preview scale of 1.5 multiplies the pose by 1.5 once.
		if (!isReRender && geckoPreviewScale != 1f)
			poseStack.scale(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(EnormousSpiderHallucinationEntity animatable) {
		// Zero disables the sideways tilt GeckoLib applies while dying.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map rather than an error.
		if (!(rawEntity instanceof EnormousSpiderHallucinationEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		double rawScale = RandomSpiderSizeProcedure.execute(entity);
		// Combines the random size with the preview scale, e.g. 3.0 × 0.5 = 1.5. A NaN or infinite
		// result aborts with an empty map, because every frame would be unusable.
		float visualScale = (float) rawScale * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head is clamped to
		// ±85° from it. Past 50° (2500 = 50²), the body is nudged 20% toward the head. For
		// example, head 100°, vehicle 0°: local 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingVehicle) {
			bodyYaw = Mth.rotLerp(partialTick, livingVehicle.yBodyRotO, livingVehicle.yBodyRot);
			float local = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - local;
			if (local * local > 2500f) bodyYaw += local * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping body is shifted toward the bed's facing by standing eye height minus
				// 0.1.
				float eye = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * eye, 0.0F, -bed.getStepZ() * eye);
			}
		}
		// The entity's own scale stacks on top of the visual scale and is also handed to
		// applyRotations.
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		float ageInTicks = entity.tickCount + partialTick;
		applyRotations(entity, stack, ageInTicks, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb motion stays zero while sitting or dead. Babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Average of the absolute horizontal velocity components. For example, (0.02, 0, 0.04)
		// gives 0.03, which is compared with the threshold; no limb movement also means not
		// walking.
		boolean reachedMinWalkAnimSpeed = (float) (Math.abs(velocity.x) + Math.abs(velocity.z))
				/ 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
		AnimationState<EnormousSpiderHallucinationEntity> animationState = new AnimationState<>(entity, limbSwing,
				limbAmount, partialTick, reachedMinWalkAnimSpeed);
		long instanceId = getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		// Yaw and pitch are negated when stored in the model data.
		animationState.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		// Updates bone transforms on the shared baked model, which the walk below reads. This must
		// finish before the walk starts.
		this.getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		// Same small upward lift as the drawn model, so frames line up with the rendered mesh.
		stack.translate(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated world position; each frame is this origin plus a pose-space offset.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk prunes bones outside this set; a null set means no filtering.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Hard cap of 1024 entries across all roots.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that mirrors GeckoLib's per-bone transform order and records a frame at
	 * each bone's pivot. Recursion stops at depth 128 or once 1024 frames exist.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128) return;
		// A bone outside the selection is skipped together with its whole subtree.
		if (selected != null && !selected.contains(bone)) return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// Unrequested bones are still transformed, so their children inherit the right pose;
			// only recording is filtered.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				// The axes are images of unit vectors minus the origin, so they carry scale and
				// are not normalized. For example, a pose scaled by 2 gives axes of length 2.
				Vector3f vx = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f vy = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f vz = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame f = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(vx.x - p.x, vx.y - p.y, vx.z - p.z), new Vec3(vy.x - p.x, vy.y - p.y, vy.z - p.z),
						new Vec3(vz.x - p.x, vz.y - p.y, vz.z - p.z));
				if (f.finite()) result.put(bone.getName(), f);
			}
			// Undoes the pivot offset before the children, matching how the pose is left for child
			// bones when drawing.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the shared stack balanced even if a child throws.
			stack.popPose();
		}
	}

	/**
	 * Lets the entity replace the body yaw both in drawing and in bone sampling.
	 */
	private float ultimateVisualYaw(EnormousSpiderHallucinationEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(EnormousSpiderHallucinationEntity entity, PoseStack stack, float ageInTicks,
			float rotationYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick,
				nativeScale);
	}

	/**
	 * Non-null only during an actuallyRender call that selected a GPU mesh. While set, it diverts
	 * bone drawing.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;

	@Override
	public void actuallyRender(PoseStack stack, EnormousSpiderHallucinationEntity entity, BakedGeoModel model,
			RenderType renderType, MultiBufferSource buffers, VertexConsumer vertices,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Only the primary pass can capture. Alpha is the top byte, e.g. 0xFF gives 1.0.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, buffers,
						(colour >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, renderType, buffers, vertices, isReRender, partialTick, packedLight,
					packedOverlay, colour);
			// Submitted after super has sampled every bone. The buffers must be a BufferSource for
			// the cast. For example, colour 0x80FF0000 gives r 1.0, g 0, b 0, a ≈0.502.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) buffers, packedLight, packedOverlay,
						((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f,
						(colour >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		// During a capture, bones are sampled for the mesh instead of writing vertices.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// This path applies only outside a glow pass; if renderBone reports it handled the bone,
		// default cube drawing is skipped.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
			&& CubeGeometrySupport.renderBone(bone, stack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// A zero-filled three-element array for unrelated entities.
		if (!(raw instanceof EnormousSpiderHallucinationEntity entity)) return new double[3];
		// Model bounds are scaled equally on all three axes by random size × preview scale ×
		// entity scale.
		double base = RandomSpiderSizeProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), base * entity.getScale(),
				base * entity.getScale(), base * entity.getScale());
	}

	/**
	 * Sets the glow mask only while draw runs, then restores the previous mask even if draw
	 * throws.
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
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			int colour) {
		// During a glow pass, cubes the mask marks as not visible are dropped. Then
		// CubeGeometrySupport may draw the cube itself; otherwise GeckoLib does.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	@Override
	public void render(EnormousSpiderHallucinationEntity entity, float entityYaw, float partialTick,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the incoming pose lets bone poses later be expressed relative to the
				// entity origin. The interpolated position plus render offset turns that into
				// world coordinates.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
								.add(getRenderOffset(entity, partialTick));
			} else {
				// Cleared when debug drawing is off, so renderRecursively skips markers.
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, EnormousSpiderHallucinationEntity entity, GeoBone bone,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the primary pass and only for bones the support class selects.
		if (!isReRender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack seeded with the current pose, so the real stack passed to super
			// stays untouched.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The inverse removes the entity's base pose, leaving the pivot's position relative to
			// the render origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick,
				packedLight, packedOverlay, colour);
	}
}
