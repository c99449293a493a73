/*
 * Renders the Hornet Harbinger with GeckoLib at a fixed 1.4 scale times the entity's preview
 * scale, and answers queries for bone frames and default bounds. geckoRendererBones repeats the
 * render-time pose setup on a new PoseStack, runs the model's animations, and walks the bone tree
 * to record world-space origins and axis vectors. During drawing, actuallyRender may install an
 * AnimatedWorldMesh capture, so renderCubesOfBone samples bones instead of emitting vertices.
 * render and geckoGlowPass set per-call state (ground-debug matrix and origin, glow-mask texture)
 * that the bone and cube hooks read. Each of these fields is restored in a finally block, so
 * nested or later calls see the earlier value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.HornetHarbingerEntity;
import net.lanvirel.entity.model.HornetHarbingerModel;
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

public class HornetHarbingerRenderer extends GeoEntityRenderer<HornetHarbingerEntity> implements GeckoRendererBoneSource,
		GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while it is set,
	 * renderCubesOfBone sends bones to the capture instead of drawing them.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only during geckoGlowPass; while non-null, renderCube skips cubes that GlowMaskSupport
	 * reports as invisible, and renderCubesOfBone skips the Iris bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, kept only while ground debug drawing is on;
	 * renderRecursively multiplies it with a bone pose to get that bone's offset in entry space.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;
	public HornetHarbingerRenderer(EntityRendererProvider.Context context) {
		super(context, new HornetHarbingerModel());
		this.shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(HornetHarbingerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default type; otherwise the type is translucent,
		// built from getTextureLocation rather than the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, HornetHarbingerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Runs on every preRender, so these marker bones are never drawn even if something else
		// has unhidden them.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));

		float scale = 1.4F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;

		float previewScale = animatable.geckoPreviewScale();
		// Skipped on re-render passes and when the scale is exactly 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(HornetHarbingerEntity animatable) {
		// A zero maximum means the death animation applies no sideways tilt.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof HornetHarbingerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// A NaN or infinite preview scale returns an empty map instead of producing non-finite
		// frames.
		float visualScale = 1.4F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the head-body difference is clamped to ±85 degrees, and
		// past 50 degrees (2500 = 50²) the body turns a further fifth of the clamp. For example,
		// head 100 and vehicle body 0 give clamped 85 and body 15, then 32; netHeadYaw becomes 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted opposite the bed direction by its standing eye
				// height minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		// Native scale and applyRotations follow the yaw and sleep offset, matching the order a
		// normal render uses.
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0f;
		float limbAmount = 0.0f;
		// Limb values stay zero while seated or dead. Babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			limbAmount = Math.min(1.0f, limbAmount);
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the average of |x| and |z| velocity reaches the threshold while limbs move;
		// velocity (0.02, 0, 0.04) averages 0.03.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= this.getMotionAnimThreshold(entity) && limbAmount != 0;

		AnimationState<HornetHarbingerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated, as model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));

		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Advances the animations so that the bones read by the walk below hold this frame's
		// animated pose.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		// Lifts all recorded frames by 0.01 in model space.
		stack.translate(0, 0.01f, 0);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are this interpolated world position plus positions relative to the stack.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The requested bone names and their selected hierarchy limit which bones the walk visits.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Entry count is capped at 1024, counting the model frame.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an immutable map, and its iteration order does not keep the
		// LinkedHashMap's insertion order.
		return Map.copyOf(result);
	}

	// Collects world-space frames of the requested bones, bounded in count and depth
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops at the 1024-entry cap or beyond depth 128, or when the bone is outside a non-null
		// selected set; a null selected set disables that filter.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses for drawing: position, pivot, rotation, scale.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone, while a non-null set records only
			// named bones. Unnamed ancestors still pass their transforms to the children below.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Transforms the origin and the three unit axes. Subtracting p leaves axis vectors
				// that carry rotation and scale, so a bone scaled by 2 yields axes twice as long.
				Vector3f p = m.transformPosition(new Vector3f()), x = m.transformPosition(new Vector3f(1, 0, 0)), y = m.transformPosition(new Vector3f(0, 1, 0)), z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoes only the pivot offset, so children inherit this bone's rotation and scale
			// about the correct point.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the stack balanced even on early returns.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, HornetHarbingerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The previous capture is saved and cleared so an outer call's capture is never sampled by
		// this draw, then restored in finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capturing happens only on the first pass; alpha is the top byte of the ARGB colour.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24)/255f);
				// The translucent flag is true only when the type equals the translucent type for
				// this texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Unpacks the colour as ARGB; 0xFF8040C0 gives r 128/255, g 64/255, b 192/255, a 1.
			// The buffer source is cast to BufferSource.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, ((color >> 16) & 255)/255f, ((color >> 8) & 255)/255f, (color & 255)/255f, (color >>> 24)/255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// With a capture active, the bone's pose is recorded and no vertices are emitted.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris bone path runs only outside glow passes; if it returns false, drawing falls
		// back to GeckoLib.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof HornetHarbingerEntity entity) {
			double scale = 1.4 * entity.geckoPreviewScale();
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// Model bounds are scaled uniformly by 1.4, the preview scale and the entity scale;
			// other entities get a zero triple.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Sets the glow mask only while draw runs. The earlier value is restored in finally, so nested
	 * passes unwind correctly.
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
	public void render(HornetHarbingerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			// Records the inverse of the entry pose and the interpolated origin plus render
			// offset; when off, both are cleared so renderRecursively skips markers.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, HornetHarbingerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Marker drawing happens only on the first pass, and only for bones that debugDrawMarker
		// picks.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			// A separate stack seeded with the current pose, so the real stack used by the draw is
			// left untouched.
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry pose times bone pose gives the bone pivot relative to the entity's
			// render origin, which is then added to the stored world origin.
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		// CubeGeometrySupport may draw the cube itself; true means it is done.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
