/*
 * Draws the entity as a GeckoLib model at a fixed 7.5 scale and also exposes per-bone world frames
 * and default bounds from the same model for other code. Several fields are set just before a call
 * to the base renderer and restored in a finally block, so nested or re-entrant renders see their
 * own value and the caller's value comes back afterwards. While that super call runs,
 * renderCubesOfBone and renderCube read these fields to choose how each bone or cube is emitted.
 * geckoRendererBones rebuilds the render pose off-screen (scale, sleeping offset, rotations,
 * animation) and then walks the bone tree into a map of frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.layer.DraconicFlyStalkLayer;
import net.lanvirel.entity.model.DraconicFlyStalkModel;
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

public class DraconicFlyStalkRenderer extends GeoEntityRenderer<DraconicFlyStalkEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a first-pass actuallyRender that found a mesh; while set,
	 * renderCubesOfBone samples bones into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only during geckoGlowPass; renderCube then drops cubes the mask hides, and
	 * renderCubesOfBone skips the cube geometry shortcut.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose on entry to render, kept only while ground debug drawing is on;
	 * renderRecursively uses it to turn a bone pose into an offset from the drawn origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public DraconicFlyStalkRenderer(EntityRendererProvider.Context context) {
		super(context, new DraconicFlyStalkModel());
		this.shadowRadius = 3f;
		this.addRenderLayer(new DraconicFlyStalkLayer(this));
	}

	@Override
	public RenderType getRenderType(DraconicFlyStalkEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the base render type; all others use a translucent type built
		// from getTextureLocation rather than the texture argument.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, DraconicFlyStalkEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hiding these bones keeps them out of the drawn model, but geckoRendererWalk does not
		// check hidden state, so they can still get frames.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The base preRender scales by these fields; geckoRendererBones and
		// geckoRendererDefaultBounds hard-code the same 7.5 and must match it.
		float scale = 7.5f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Re-render passes reuse the already scaled stack, so the preview scale is applied once: a
		// preview of 0.5 halves the model on top of the 7.5.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(DraconicFlyStalkEntity animatable) {
		// Zero keeps a dying entity upright instead of tipping it over.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get an empty map, as does a preview scale that makes the scale NaN or
		// infinite.
		if (!(rawEntity instanceof DraconicFlyStalkEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 7.5f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float yBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float yHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = yHeadRot - yBodyRot;
		// When riding a living vehicle, body yaw follows the vehicle, the head offset is clamped
		// to 85 degrees, and past 50 degrees (2500 is 50 squared) the body turns 20% further. Head
		// 100, vehicle 0: offset 85, body 15, then 15+17=32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingEntity) {
			yBodyRot = Mth.rotLerp(partialTick, livingEntity.yBodyRotO, livingEntity.yBodyRot);
			float vehicleYaw = Mth.clamp(Mth.wrapDegrees(yHeadRot - yBodyRot), -85f, 85f);
			yBodyRot = yHeadRot - vehicleYaw;
			if (vehicleYaw * vehicleYaw > 2500f) {
				yBodyRot += vehicleYaw * 0.2f;
			}
			netHeadYaw = yHeadRot - yBodyRot;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			// A sleeping entity is shifted back along its bed direction by its standing eye height
			// minus 0.1.
			if (bedDirection != null) {
				float eyePosition = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bedDirection.getStepX() * eyePosition, 0f, -bedDirection.getStepZ() * eyePosition);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, yBodyRot, partialTick, nativeScale);

		float limbSwing = 0f;
		float limbSwingAmount = 0f;
		// Limb swing stays zero while sitting or dead; babies swing three times as fast and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3f;
			}
			limbSwingAmount = Math.min(1f, limbSwingAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 deltaMovement = entity.getDeltaMovement();
		// Mean horizontal speed: motion (0.1, y, 0.3) gives 0.2; isMoving also needs a nonzero
		// swing amount.
		float avgMovement = (float)(Math.abs(deltaMovement.x) + Math.abs(deltaMovement.z)) / 2f;
		boolean isMoving = avgMovement >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0f;
		AnimationState<DraconicFlyStalkEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);

		// The state data is filled in before handleAnimations so the controllers can read tick,
		// entity and head angles.
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState, partialTick);
		stack.translate(0.0f, 0.01f, 0.0f);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated entity position; every frame is this point plus an offset from the stack,
		// without the render offset that render adds.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// The requested names and their selected hierarchy limit the walk; geckoRendererWalk
		// treats a null set as no filter.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// At most 1024 frames are collected, including the model frame.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(
			PoseStack stack,
			GeoBone bone,
			Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result,
			int depth,
			Set<String> requested,
			Set<?> selected
	) {
		// A bone outside the selected set prunes its whole subtree; depth past 128 stops the
		// recursion.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone)) {
			return;
		}
		// Pushing here and popping in finally keeps the shared stack balanced after early returns
		// or exceptions.
		stack.pushPose();
		try {
			// Same transform order as GeckoLib bone rendering, so frames match the drawn pose.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Transforming the origin and the three unit points and subtracting gives axis
				// vectors that carry scale: a bone scaled by 2 yields an x axis twice as long.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x(), p.y(), p.z()),
						new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
						new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()),
						new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children start from the bone's position, not its pivot, just as in rendering.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, DraconicFlyStalkEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is cleared so nested renders do not sample into it, then restored in
		// finally.
		var previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Only the first pass is captured; alpha is the top byte, so 0x80FFFFFF gives 128/255,
			// about 0.5.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null) {
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submitted after super so every bone has been sampled; the cast means this path
			// expects a MultiBufferSource.BufferSource. Colour 0xFF336699 gives 0.2, 0.4, 0.6 and
			// alpha 1.
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource)buffers, light, overlay,
						((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
			}
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// Capture sampling wins; otherwise, with Iris entity buffers and no glow mask,
		// CubeGeometrySupport may draw the bone and return true; else the base draws it.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
			// The bone was already drawn by the cube geometry support.
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Other entity types get three zeros; each axis is scaled by 7.5 times the preview and
		// entity scales.
		if (!(rawEntity instanceof DraconicFlyStalkEntity entity)) {
			return new double[3];
		}
		double scale = 7.5d * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The mask holds only while draw runs and the previous one returns afterwards, so glow
		// passes can nest.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(DraconicFlyStalkEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			// Fields are cleared when debug drawing is off so a nested render cannot reuse an
			// outer entity's pose.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				// World-space origin of the rendered model, including the entity's render offset.
				this.geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, DraconicFlyStalkEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial,
			int light, int overlay, int colour) {
		// Markers are drawn only on the first pass: the bone pose is rebuilt on a fresh stack,
		// multiplied by the saved inverse to get an offset from render's entry pose, then added to
		// the world origin.
		if (!rerender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// Under a glow mask, cubes it hides are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
			return;
		}
		// A true result means CubeGeometrySupport already drew the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
