/*
 * Draws the scorpioid hallucination entity through GeckoLib at a fixed 0.8 scale. It also rebuilds
 * the animated pose away from the screen, so other code can get world-space frames for chosen
 * bones and default model bounds. While actuallyRender runs, cube drawing can be swapped for a GPU
 * mesh capture: each bone's pose is sampled, and the capture is submitted once after the
 * superclass has walked the model. Per-render state (the capture, the glow mask and the
 * ground-debug matrix and origin) lives in fields that each entry point saves and restores in a
 * finally block.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidChaserHallucinationEntity;
import net.lanvirel.entity.model.ScorpioidChaserHallucinationModel;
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

public class ScorpioidChaserHallucinationRenderer extends GeoEntityRenderer<ScorpioidChaserHallucinationEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender; while it is set, renderCubesOfBone records bone poses
	 * instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture geckoGpuCapture;
	/**
	 * Set only during geckoGlowPass; while non-null, renderCube skips cubes the mask hides and the
	 * Iris bone path is bypassed.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at the start of render, and the entity's interpolated world
	 * origin below; both are null unless ground debug drawing is on.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public ScorpioidChaserHallucinationRenderer(EntityRendererProvider.Context context) {
		super(context, new ScorpioidChaserHallucinationModel());
		this.shadowRadius = 0.5f;
	}

	@Override
	public RenderType getRenderType(ScorpioidChaserHallucinationEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass render type; all others use cutout without
		// back-face culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpioidChaserHallucinationEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Both helper bones are hidden again on every pass, before the superclass draws anything.
		model.getBone("hitbox").ifPresent(geoBone -> {
			geoBone.setHidden(true);
		});
		model.getBone("tag_name").ifPresent(geoBone -> {
			geoBone.setHidden(true);
		});
		// The same 0.8 factor is repeated in geckoRendererBones and geckoRendererDefaultBounds, so
		// reported frames and bounds match what is drawn.
		float scaleValue = 0.8F;
		this.scaleHeight = scaleValue;
		this.scaleWidth = scaleValue;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass so a re-render does not scale a second time; a preview
		// scale of 0.5 stays 0.5 rather than becoming 0.25.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ScorpioidChaserHallucinationEntity entityLivingBaseIn) {
		// A zero maximum keeps the dying body from tipping over.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTick) {
		// Entities of any other type get an empty map, with no frames.
		if (!(raw instanceof ScorpioidChaserHallucinationEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.8F * entity.geckoPreviewScale();
		// A NaN or infinite preview scale would poison every frame, so nothing is reported.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Example: head 100, vehicle 0 gives delta 85 and body 15; since 85² =
		// 7225 > 2500, body becomes 32 and the net head yaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float vehicleDelta = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - vehicleDelta;
			if (vehicleDelta * vehicleDelta > 2500f)
				bodyYaw += vehicleDelta * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float eyePosition = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate((-bed.getStepX() * eyePosition), 0.0F, (-bed.getStepZ() * eyePosition));
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb values stay zero while sitting or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3f;
			}
			if (limbAmount > 1f) {
				limbAmount = 1f;
			}
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Counts as moving when the mean of |x| and |z| velocity reaches the threshold and the
		// limbs are actually swinging.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<ScorpioidChaserHallucinationEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// These two calls pose the baked model's bones for this partial tick, and the walk below
		// reads those poses.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		// Matches the small lift GeckoLib applies before drawing bones.
		stack.translate(0F, 0.01f, 0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; each frame's position is stored as this origin plus its
		// model-space offset.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are dropped rather than reported.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(raw);
		// Limits the walk to the requested bones and their ancestors; in the walker, a null set
		// means no filter.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Caps the map at 1024 entries across the whole walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that mirrors GeckoLib's bone transform order; popPose in finally keeps the
	 * stack balanced even if a step throws. It stops beyond depth 128 or at 1024 entries.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set reports every bone that is visited.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The axes are the images of the unit points minus the transformed origin, so they
				// carry the bone's rotation and scale: a bone scaled 2 gives axes twice as long.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x(), p.y(), p.z()),
						new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
						new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()),
						new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoes the pivot offset before the children, as GeckoLib does, so children start
			// from the parent bone's frame.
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
	public void actuallyRender(PoseStack poseStack, ScorpioidChaserHallucinationEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The previous capture is restored in finally, and the field is cleared so a re-render
		// never samples into a stale capture.
		AnimatedWorldMesh.Capture previous = this.geckoGpuCapture;
		this.geckoGpuCapture = null;
		try {
			// The GPU path is tried only on the first pass; if no mesh is selected, the superclass
			// draws vertices as usual.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255f);
				if (mesh != null)
					this.geckoGpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			// The superclass walks the bones and calls renderCubesOfBone, which fills the capture.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			AnimatedWorldMesh.Capture capture = this.geckoGpuCapture;
			// Submitted once after sampling, with the packed ARGB split into channels; 0x80FF0000
			// gives alpha 128/255, red 1, green 0, blue 0. The cast requires the buffer source to
			// be a MultiBufferSource.BufferSource.
			if (capture != null)
				capture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f, (colour >>> 24) / 255f);
		} finally {
			this.geckoGpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		AnimatedWorldMesh.Capture capture = this.geckoGpuCapture;
		if (capture != null) {
			capture.sample(bone, stack);
			return;
		}
		// The Iris path is used only outside glow passes; a true result means the bone has been
		// fully drawn.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof ScorpioidChaserHallucinationEntity entity))
			return new double[3];
		double scale = 0.8 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled evenly on all three axes by 0.8 times the preview scale times
		// the entity scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the mask only for the duration of draw, and restores the earlier mask even if draw
	 * throws.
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
	public void render(ScorpioidChaserHallucinationEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			// Records the inverse of the entry pose matrix and the world origin, with render
			// offset, so renderRecursively can turn bone positions into world coordinates.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(
						this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, ScorpioidChaserHallucinationEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The bone transform is applied to a copy of the current pose, then premultiplied by the
		// entry inverse. This gives the bone's offset from the render origin, and adding the
		// stored origin gives world coordinates.
		if (!isReRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x(), point.y(), point.z());
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes the mask does not show are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means the custom geometry has already drawn the cube.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
