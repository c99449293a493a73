/*
 * Draws the ant arsonist through GeckoLib with a cutout texture, entity-driven scaling and
 * optional mesh-capture, glow-mask and cube-geometry paths. It also replays the animated pose
 * off-screen to report per-bone world frames and default model bounds to other code. Render entry
 * points set short-lived fields (a mesh capture, a glow mask texture, a ground-debug inverse
 * matrix and origin) that the per-bone and per-cube overrides read. Each of these is restored in a
 * finally block, so nested or re-entrant renders get back the outer value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.layer.AntArsonistLayer;
import net.lanvirel.entity.model.AntArsonistModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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

public class AntArsonistRenderer extends GeoEntityRenderer<AntArsonistEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only during a non-rerender actuallyRender that selected a mesh; while set, bones are
	 * sampled into the capture instead of being emitted as vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; renderCube then drops cubes the mask hides, and
	 * renderCubesOfBone skips the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, letting renderRecursively express a bone pivot relative
	 * to that pose; null unless ground debug drawing is enabled.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, added to the relative pivot to give the
	 * world point passed to debugDraw.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public AntArsonistRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new AntArsonistModel());
		// A zero radius means no vanilla shadow is drawn.
		this.shadowRadius = 0.0f;



		this.addRenderLayer(new AntArsonistLayer(this));

	}

	@Override
	public RenderType getRenderType(AntArsonistEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default choice; otherwise the passed texture is
		// ignored in favour of getTextureLocation, drawn cutout with no back-face culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pass before drawing, so they never show.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float scale = (float) BloodWormEntityVisualScaleProcedure
				.execute(animatable);
		// GeckoLib's entity renderer applies these scale fields when drawing.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		var previewScale = animatable.geckoPreviewScale();
		// Preview scale is applied only on the first pass, not on re-render passes.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistEntity animatable) {
		// Zero removes the sideways death tilt.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(
			Entity rawEntity, float partialTick) {
		// Frames are built on a fresh PoseStack, independent of any render in progress; other
		// entity types get an empty map.
		if (!(rawEntity instanceof AntArsonistEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = (float) BloodWormEntityVisualScaleProcedure
				.execute(entity) * entity.geckoPreviewScale();
		// A NaN or infinite scale returns no frames rather than filling every frame with
		// non-finite values.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger()
				&& entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO,
				entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO,
				entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle follows its body yaw with the head offset clamped to ±85.
		// Example: head 100, vehicle 0 gives clamped 85 and bodyYaw 15; since 85² = 7225 > 2500
		// (offset beyond 50), bodyYaw becomes 32 and netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO,
					vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85,
					85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// Sleeping entities are shifted against the bed direction by standing eye height
				// minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0,
						-bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw,
				partialTick, nativeScale);

		float limbSwing = 0;
		float limbAmount = 0;
		// Riders and dead entities keep zero limb values; babies swing three times as fast and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);

			if (entity.isBaby())
				limbSwing *= 3;
			if (limbAmount > 1)
				limbAmount = 1;
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO,
				entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means (|vx| + |vz|) / 2 reaches the motion threshold and limbs are moving; e.g.
		// velocity (0.1, 0, 0.05) averages 0.075.
		boolean moving = ((float) (Math.abs(velocity.x)
				+ Math.abs(velocity.z)) / 2.0f >= getMotionAnimThreshold(
						entity))
				&& limbAmount != 0;
		// Animations are evaluated into the cached baked model's bones before the walk, so the
		// frames reflect the current animation pose.
		AnimationState<AntArsonistEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
				partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(),
				-(netHeadYaw), -(headPitch)));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity),
				state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state,
				partialTick);
		// Small upward lift applied before any bone transform.
		stack.translate(0, 0.01f, 0);

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions from the stack are relative to the entity, so they are added to this
		// interpolated position to give world coordinates.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack,
				origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// A null selection lets the walk visit every bone; otherwise only bones in this set and
		// their kept subtrees are visited.
		Set<?> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName,
				GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries across all roots.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested,
					selected);
		}
		// Callers receive an immutable copy that keeps the first-visited value for each bone name.
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk: push, apply the bone's translate, pivot, rotate and scale, record a frame
	 * if requested, undo the pivot, recurse into children, and pop in finally so an exception
	 * leaves the stack balanced. Depth beyond 128 stops the descent.
	 */
	private static void geckoRendererWalk(
			PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth,
			Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
					// Axes are the transformed unit vectors minus the transformed origin, so they
					// carry rotation and scale; a uniform bone scale of 0.5 yields axes of length
					// 0.5.
					Matrix4f m = stack.last().pose();
					Vector3f p = m.transformPosition(new Vector3f());
					Vector3f x = m.transformPosition(
							new Vector3f(1, 0, 0));
					Vector3f y = m.transformPosition(
							new Vector3f(0, 1, 0));
					Vector3f z = m.transformPosition(
							new Vector3f(0, 0, 1));
					GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
							origin.add(p.x, p.y, p.z),
							new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
							new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
							new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
					// Frames with non-finite values are dropped rather than stored.
					if (frame.finite())
						result.put(bone.getName(), frame);
			}
			// The pivot is undone before children, so each child starts from its parent's rotated
			// and scaled frame.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result,
						depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(AntArsonistEntity entity,
			float partialTick, float vanillaYaw) {
		// The entity supplies the final body yaw, so drawn rotation and reported bone frames both
		// go through it.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(AntArsonistEntity entity, PoseStack stack,
			float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age,
				ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick,
				nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, AntArsonistEntity entity,
			BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// The previous capture is saved and restored in finally so a nested render cannot leave
		// its capture in place.
		var previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				var texture = getTextureLocation(entity);
				// Alpha comes from the top byte of the ARGB colour; e.g. 0x80FF0000 gives 128/255
				// ≈ 0.50 alpha and 1.0 red.
				var mesh = AnimatedWorldMesh.select(model, entity, type,
						texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender,
					partial, light, overlay, color);
			// Submission happens after the bone walk, once super has sampled every bone into the
			// capture.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers,
						light, overlay, ((color >> 16) & 255) / 255F,
						((color >> 8) & 255) / 255F, (color & 255) / 255F,
						(color >>> 24) / 255F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
			int light, int overlay, int color) {
		// A capture takes priority; next, under Iris entity buffers and outside glow passes,
		// CubeGeometrySupport may draw the whole bone; otherwise GeckoLib draws it.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null)
			if (CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
				return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof AntArsonistEntity entity))
			return new double[3];
		double scale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(
				getGeoModel().getModelResource(entity));
		// The model's bounds are scaled uniformly by visual scale, preview scale and native scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * entity.getScale(), scale * entity.getScale(),
				scale * entity.getScale());
	}

	/**
	 * Runs draw with the mask set so cubes hidden by the texture are skipped, then restores the
	 * previous mask even if draw throws.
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
	public void render(AntArsonistEntity entity, float yaw, float partial,
			PoseStack stack, MultiBufferSource buffers, int light) {
		var beforeInverse = geckoGroundDrawInverse;
		var beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied first because invert changes the matrix it is called on.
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
	public void renderRecursively(PoseStack stack, AntArsonistEntity entity, GeoBone bone,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
			float partial, int light, int overlay, int colour) {
		// Markers are drawn only on the first pass and only for bones AnimationGroundSupport asks
		// for.
		if (!rerender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack repeats the bone transforms so the real stack is left untouched for
			// super.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry pose times current bone pose maps the bone pivot into coordinates
			// relative to the render origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			var actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z,
					partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial,
				light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light,
			int overlay, int color) {
		// Inside a glow pass, cubes the mask does not show are skipped; CubeGeometrySupport can
		// then draw the cube itself before GeckoLib's default is used.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
