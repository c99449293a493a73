/*
 * Renders a GeckoLib-animated entity at a fixed 3x scale and also reports its bones' world-space
 * frames and default bounds through the two implemented interfaces. geckoRendererBones rebuilds
 * the renderer's pose transforms on a fresh PoseStack, runs the model's animation handling, then
 * walks the bone tree recording each requested bone's origin and axes. Cube output goes to an
 * AnimatedWorldMesh capture, to CubeGeometrySupport, or to GeckoLib's default path. The capture,
 * glow-mask and ground-debug fields are set only for the span of one call and restored in finally
 * blocks, so nested calls see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SlowLookTestEntity;
import net.lanvirel.entity.model.SlowLookTestModel;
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

public class SlowLookTestRenderer extends GeoEntityRenderer<SlowLookTestEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass; while non-null, renderCube drops cubes the mask hides and
	 * renderCubesOfBone skips CubeGeometrySupport.renderBone.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix on entry to render, used to turn bone positions into offsets from
	 * geckoGroundDrawOrigin; null when ground debug drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public SlowLookTestRenderer(EntityRendererProvider.Context context) {
		super(context, new SlowLookTestModel());
		this.shadowRadius = 0.5f;
	}

	@Override
	public RenderType getRenderType(SlowLookTestEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise cutout with no culling,
		// using this renderer's texture rather than the texture argument.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, SlowLookTestEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden on every pass, so these bones never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same scale is written to both fields before super.preRender, which uses them.
		float scale = 3.0f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Skipped on re-render passes and when the preview scale is exactly 1.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SlowLookTestEntity animatable) {
		// Zero disables the death tip-over rotation.
		return 0.0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SlowLookTestEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Must match the render scale; for example, a preview scale of 0.5 gives 1.5. A NaN or
		// infinite result yields an empty map.
		float visualScale = 3.0f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle: body yaw follows the vehicle and the head may turn at most 85
		// degrees from it. Example: head 100, vehicle body 0 gives clamped 85, body 15; since 85²
		// > 2500 (more than 50 degrees) body gains 17 to 32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// Sleeping shifts the model against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0.0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb motion only applies when not sitting and alive; babies swing three times as fast
		// and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Average of |x| and |z| speed, e.g. 0.1 and 0.05 gives 0.075, compared with the motion
		// threshold; zero limb amount never counts as moving.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
		AnimationState<SlowLookTestEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Yaw and pitch are passed negated.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Updates the baked model's bone transforms, which the walk below reads.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0f, 0.01f, 0.0f);
		var result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The unanimated root frame is stored under MODEL_FRAME only if all its values are finite.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to subtrees leading to requested bones; the result is capped at 1024
		// entries.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Walks the bone tree, recording the world-space frame of each requested bone
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Depth above 128 stops recursion; a null selection set walks every bone.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		// Popping in finally returns the stack to the parent's matrix even if a transform throws,
		// so each sibling starts from the same state.
		stack.pushPose();
		try {
			// Same transform order GeckoLib uses when drawing a bone, so recorded frames match the
			// rendered pose.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null request set records every bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Axes are the images of unit vectors minus the origin image, so they carry the
				// bone's rotation and scale; at scale 3 each axis is 3 long.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
					origin.add(p.x, p.y, p.z),
					new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
					new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
					new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Undoes the pivot offset before descending so children chain from the bone's
			// position.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SlowLookTestEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// Saved and restored in finally so a nested or failing call does not leave a stale capture
		// behind.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture only on the primary pass; alpha comes from the top byte, e.g. 0x80 gives
			// about 0.502.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0f);
				// Marked translucent when the type equals entityTranslucent for this texture.
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// The parent walks the bones; with a capture active, renderCubesOfBone samples instead
			// of drawing.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (this.gpuCapture != null) {
				// Requires buffers to be a BufferSource. Colour 0xFF8040C0 splits into r 0.502, g
				// 0.251, b 0.753, a 1.0.
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xff) / 255.0f,
						((color >> 8) & 0xff) / 255.0f,
						(color & 0xff) / 255.0f,
						(color >>> 24) / 255.0f);
			}
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// Capture mode emits no vertices for the bone.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris path is taken only outside a glow pass; if renderBone returns false, the
		// default cube rendering runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zero extents.
		if (!(raw instanceof SlowLookTestEntity entity)) return new double[3];
		double scale = 3.0 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The same combined scale applies to all three axes, e.g. preview 1 and native 2 give 6.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the mask only while draw runs and restores the previous one even if draw throws, so
	 * nested passes keep their own mask.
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
	public void render(SlowLookTestEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		// Restored in finally so a nested render does not leave this entity's debug matrix in
		// place.
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Copied before invert because JOML's invert mutates its receiver.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(
					Mth.lerp(partial, entity.xOld, entity.getX()),
					Mth.lerp(partial, entity.yOld, entity.getY()),
					Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, SlowLookTestEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers only on the primary pass with debug on: applies the bone's transforms to a copy
		// of the current matrix, maps it back through the entry inverse and adds the world origin.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The stored inverse is copied because mul would otherwise overwrite the field.
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes the mask marks invisible are dropped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		// If the helper drew the cube, the default path is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
