/*
 * Draws the alate entity with GeckoLib at a fixed 4x scale, using a translucent render type while
 * it is visible. It can also replay the render transform and animations without drawing, which
 * yields world-space frames (position plus three axis vectors) for chosen bones, and it reports
 * the model bounds scaled the same way. Several instance fields act as scoped state during
 * drawing. gpuCapture makes renderCubesOfBone sample bones instead of emitting vertices,
 * geckoGlowMask filters cubes in renderCube, and the ground-draw matrix and origin let
 * renderRecursively place debug markers. Each field is saved on entry and restored in a finally
 * block, so nested or failing calls put back the outer value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TermiteTunnelerAlateEntity;
import net.lanvirel.entity.model.TermiteTunnelerAlateModel;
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

public class TermiteTunnelerAlateRenderer extends GeoEntityRenderer<TermiteTunnelerAlateEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, bones are sampled
	 * into the capture rather than drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only for the duration of geckoGlowPass.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry; together with the next field it turns a bone's
	 * pose into a world position. Both are null when debug drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public TermiteTunnelerAlateRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerAlateModel());
		this.shadowRadius = 0.7f;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerAlateEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Uses getTextureLocation rather than the texture argument, and the same call is repeated
		// in actuallyRender to decide the capture's translucent flag.
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerAlateEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The factor 4 also appears in geckoRendererBones and geckoRendererDefaultBounds, so all
		// three must change together.
		float geckoScale = 4.0f;
		this.scaleHeight = geckoScale;
		this.scaleWidth = geckoScale;
		float geckoPreviewScale = animatable.geckoPreviewScale();
		// Preview scaling is applied only on the primary pass, not on re-renders, and is skipped
		// at exactly 1 where it would do nothing.
		if (!isReRender && geckoPreviewScale != 1.0f) {
			poseStack.scale(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerAlateEntity animatable) {
		return 0.0F;
	}

	/**
	 * Rebuilds the render transform without drawing: scale, sleep offset, native scale and
	 * rotations. It then runs the animations and walks the bone tree collecting frames. Returns an
	 * empty map for other entity types or a non-finite scale. The result is immutable, holds at
	 * most 1024 frames, and does not keep insertion order.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TermiteTunnelerAlateEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 4.0f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding: body yaw follows the vehicle and the head offset is clamped to ±85°. Past 50°
		// (2500 = 50²) the body turns a further 20% toward the head. Example: head 100, vehicle 0
		// gives clamp 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height minus 0.1.
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero while riding or dead. Babies swing three times faster, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3.0F;
			}
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| velocity reaches the threshold and limbs are
		// moving; velocity (0.02, 0, 0.04) gives 0.03.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity)
				&& limbAmount != 0.0F;
		AnimationState<TermiteTunnelerAlateEntity> state = new AnimationState<>(
				entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// State data must be added before handleAnimations, which poses the bones that the walk
		// below reads.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated entity position; every frame is offset from it into world coordinates.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// With a selection, the walk skips whole subtrees; only requested names produce entries.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that applies the same bone steps as GeckoLib drawing. Recursion is limited
	 * by depth 128 and by the 1024-entry cap. Push and pop sit in a finally block so the shared
	 * stack stays balanced on early return or exception.
	 */
	private static void geckoRendererWalk(
			PoseStack stack,
			GeoBone bone,
			Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result,
			int depth,
			java.util.Set<String> requested,
			java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128) return;
		// Prune non-selected subtrees before any composition.
		if (selected != null && !selected.contains(bone)) {
			return;
		}
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// Only emit requested bones.
			if (requested == null || requested.contains(bone.getName())) {
				// Axes are the images of the unit vectors minus the origin, so they carry rotation
				// and scale. An unrotated 4x matrix gives an x axis of (4, 0, 0).
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f y = m.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f z = m.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// A non-finite frame is dropped, but its children are still walked.
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Leaving the pivot before recursing lets each child compose its own pivot from the
			// parent's bone space.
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
	 * Yaw comes from the entity's own sampler given the vanilla yaw. applyRotations uses it for
	 * both drawing and geckoRendererBones, so the frames line up with the drawn model.
	 */
	private float ultimateVisualYaw(TermiteTunnelerAlateEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(TermiteTunnelerAlateEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	/**
	 * On a primary pass with the mesh support available and a type given, a mesh is selected with
	 * alpha from the top colour byte. The parent draw then feeds it through renderCubesOfBone, and
	 * the capture is submitted with the unpacked channels. Example: 0x80FF4020 gives alpha 128/255
	 * ≈ 0.50, red 1.0, green ≈ 0.25, blue ≈ 0.13.
	 */
	@Override
	public void actuallyRender(PoseStack stack, TermiteTunnelerAlateEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, int color) {
		// Clearing the field first keeps a nested call from sampling into an outer capture.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
						model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null) {
					gpuCapture =
							new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null) {
				gpuCapture.submit(
						type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
						(color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
			int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// This path is skipped during a glow pass, so masked drawing takes the parent's per-bone
		// route.
		if (AnimatedWorldMesh.usesIrisEntityBuffers()
				&& geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	/**
	 * Model bounds are scaled by 4 × preview scale × native scale on each axis; preview 1 and
	 * native 0.5 give factor 2. A non-matching entity gets three zeros.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof TermiteTunnelerAlateEntity entity)) {
			return new double[3];
		}
		double scale = 4.0 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(
				getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(model),
				scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask applies only while draw runs, and the previous mask is restored even if draw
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

	/**
	 * When debug drawing is enabled, stores the entry pose inverse and the world origin
	 * (interpolated position plus render offset). Otherwise both are cleared so renderRecursively
	 * draws no markers for this entity.
	 */
	@Override
	public void render(TermiteTunnelerAlateEntity entity, float yaw, float partial,
			PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, TermiteTunnelerAlateEntity entity, GeoBone bone,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
			float partial, int light, int overlay, int colour) {
		// Markers are drawn on primary passes only, and only for bones the debug support selects.
		if (!rerender
				&& geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack leaves the real one untouched for the parent call. Multiplying by
			// the stored inverse gives the bone's offset from the entity's render origin.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(
					entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(
				stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices,
			int light, int overlay, int color) {
		// During a glow pass, cubes not visible under the mask are skipped. Otherwise the geometry
		// helper may draw the cube itself, and only if it declines does the parent draw it.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
