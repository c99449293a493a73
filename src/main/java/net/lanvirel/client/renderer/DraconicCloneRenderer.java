/*
 * Draws the draconic clone through GeckoLib at a fixed 7.5x scale with a translucent texture, and
 * also reports per-bone world-space frames and default bounds to other code. geckoRendererBones
 * rebuilds the render-time transform on a standalone PoseStack, runs the animations, then walks
 * the bone tree to record each bone's position and axis vectors. During drawing, three pieces of
 * per-call state steer the cube methods: a GPU mesh capture, a glow-mask texture, and a
 * ground-debug inverse and origin pair. Each is saved before use and restored in a finally block,
 * so nested or repeated calls see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DraconicCloneEntity;
import net.lanvirel.entity.layer.DraconicCloneLayer;
import net.lanvirel.entity.model.DraconicCloneModel;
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

public class DraconicCloneRenderer extends GeoEntityRenderer<DraconicCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * While non-null, bone cubes are sampled into this capture instead of being drawn as vertices;
	 * it is set only during a first-pass actuallyRender call.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; while set, cubes hidden by this mask are skipped and the
	 * CubeGeometrySupport bone path is bypassed.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the entity's base render pose, captured in render() and used to turn bone
	 * matrices back into entity-relative offsets for ground debug markers; null when debug drawing
	 * is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated world position plus render offset, paired with geckoGroundDrawInverse.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public DraconicCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new DraconicCloneModel());
		this.shadowRadius = 3f;
		this.addRenderLayer(new DraconicCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(DraconicCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible clones use GeckoLib's default type; visible ones always use entityTranslucent
		// with the entity's own texture, ignoring the passed texture.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, DraconicCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// These bones are hidden on every pre-render, so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 7.5 appears in geckoRendererBones and geckoRendererDefaultBounds, so reported
		// frames and bounds match the drawn size only while all three agree.
		float scale = 7.5F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only when isReRender is false, so a re-render on the same pose stack does not
		// scale a second time (0.5 twice would give 0.25).
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(DraconicCloneEntity animatable) {
		// Zero removes GeckoLib's sideways death tilt.
		return 0;
	}

	/**
	 * Returns an empty map for other entity types or a non-finite scale. Otherwise the result is
	 * an immutable copy holding the model frame first, then bone frames in walk order, with at
	 * most 1024 bone frames.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof DraconicCloneEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 7.5F * entity.geckoPreviewScale();
		// A NaN or infinite preview scale would spread through every matrix, so the method stops
		// before building any frame.
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (clamped² > 2500) the body turns a fifth of the way. For
		// example, a head 80° off gives body = head − 64, so net head yaw is 64.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping clone is shifted against the bed direction by its standing eye height
				// minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limb motion stays zero while riding or dead. A baby's swing position is tripled, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Counts as moving only when the average of |vx| and |vz| reaches the threshold and the
		// limb amount is nonzero.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= getMotionAnimThreshold(entity)) && limbAmount != 0;
		AnimationState<DraconicCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Animations are applied to the baked model's bones here, so the walk below reads the
		// animated bone state.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01F, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions come out relative to the pose stack; this interpolated entity position
		// turns them into world coordinates.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A bone outside the selected set is skipped together with its whole subtree, even if a
		// descendant was requested.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * A depth-first walk that applies bone transforms in the same order GeckoLib uses when
	 * drawing. It records a frame only for requested bones, or for every visited bone when
	 * requested is null, then recurses into the children. The pose is popped in finally, so early
	 * returns keep the stack balanced; deeper than 128 levels, or once 1024 entries exist, the
	 * walk stops.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Axes are transformed unit points minus the transformed origin, so they carry
				// rotation and scale but not translation; under a total scale of 7.5, each axis
				// has length 7.5.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// The pivot shift is undone before the children, which start from the parent's bone
			// space rather than its pivot.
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
	 * On a first pass with mesh support, a matching GPU mesh turns this call into a capture:
	 * renderCubesOfBone samples bone poses, and the capture is submitted after super with colour
	 * unpacked from ARGB into 0–1 floats.
	 */
	@Override
	public void actuallyRender(PoseStack stack, DraconicCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		// Cleared first, so re-renders and calls without a mesh take the normal cube path rather
		// than inheriting an outer capture.
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				// The translucent flag is true only when the type is exactly entityTranslucent for
				// this texture, which excludes the invisible fallback.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitting requires buffers to be a MultiBufferSource.BufferSource, or the cast
			// throws.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F, (color & 255) / 255F, (color >>> 24) / 255F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// There are three routes: sample into the capture, let CubeGeometrySupport draw the bone
		// when Iris entity buffers are in use and no glow mask is set, or fall back to GeckoLib
		// whenever that helper declines.
		if (gpuCapture != null)
			gpuCapture.sample(bone, stack);
		else if (!AnimatedWorldMesh.usesIrisEntityBuffers() || geckoGlowMask != null
				|| !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof DraconicCloneEntity entity) {
			double scale = 7.5 * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		// Other entity types get a zero-size {0, 0, 0} result.
		return new double[3];
	}

	/**
	 * Runs draw with the given glow mask active, so only cubes visible under it are emitted, and
	 * then restores any outer mask.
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
	public void render(DraconicCloneEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		// Outer values are kept so a nested render of another clone cannot leave this call's debug
		// state behind.
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, DraconicCloneEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// The bone transform is composed on a fresh stack seeded with the current pose.
		// Multiplying by the saved inverse gives an offset from the entity's base pose, which is
		// added to the world origin to place the debug marker.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// A glow pass drops cubes its mask hides; otherwise CubeGeometrySupport draws the cube,
		// with GeckoLib as the fallback when it returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
