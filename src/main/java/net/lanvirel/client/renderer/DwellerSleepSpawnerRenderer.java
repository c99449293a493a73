/*
 * Renders the dweller sleep spawner entity through GeckoLib at a fixed 1.7 scale times the
 * entity's preview scale, and also gives other code bone world frames and default bounds without a
 * render pass. geckoRendererBones rebuilds the body rotation and animation state the way a render
 * would, then walks the baked bone tree with its own pose stack, recording a position and three
 * axis vectors for each requested bone. During rendering, several fields hold a value only for one
 * call and are restored in finally blocks. gpuCapture diverts bone cubes into a captured mesh,
 * geckoGlowMask filters cubes for a glow pass, and the ground-draw fields let renderRecursively
 * report bone world positions for debug markers.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.lanvirel.entity.layer.DwellerSleepSpawnerLayer;
import net.lanvirel.entity.model.DwellerSleepSpawnerModel;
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

public class DwellerSleepSpawnerRenderer extends GeoEntityRenderer<DwellerSleepSpawnerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender, and only when a mesh was selected; while set,
	 * renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only while geckoGlowPass runs; renderCube then drops cubes that GlowMaskSupport
	 * reports as not visible for this texture, and the Iris bone path is bypassed.
	 */
	private ResourceLocation geckoGlowMask;

	public DwellerSleepSpawnerRenderer(EntityRendererProvider.Context context) {
		super(context, new DwellerSleepSpawnerModel());
		this.shadowRadius = 2;
		this.addRenderLayer(new DwellerSleepSpawnerLayer(this));
	}

	@Override
    public RenderType getRenderType(DwellerSleepSpawnerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the base type; otherwise the cutout, no-cull type is built from
		// the entity's own texture rather than the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, DwellerSleepSpawnerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pass, so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 1.7 constant appears in geckoRendererBones and geckoRendererDefaultBounds, so
		// all three must change together to keep frames and bounds matching the drawn model.
		float scale = 1.7F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Only the first pass applies the preview factor; rerender passes skip it, so the factor
		// is not multiplied in a second time.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof DwellerSleepSpawnerEntity entity))
			return Map.of();
		// handleAnimations below poses the bones of this baked model, and the walk then reads
		// those bone states.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// For example, a preview scale of 0.5 gives 0.85; a NaN or infinite preview scale yields
		// an empty map.
		float visualScale = 1.7F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		// Rebuild the render transform and animation state outside of a render pass,
		// using the renderer's own rotation step.
		boolean rider = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float headYawOffset = headYaw - bodyYaw;
		// When riding a living vehicle, the body yaw follows the vehicle and the head offset is
		// clamped to ±85 degrees. Past 50 degrees (2500 = 50²), the body turns a further 20% of
		// the offset. For example, head 100 and vehicle 0 give clamp 85, then body 15 + 17 = 32,
		// and an offset of 68.
		if (rider && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clampedHead = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clampedHead;
			if (clampedHead * clampedHead > 2500.0F)
				bodyYaw += clampedHead * 0.2F;
			headYawOffset = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Age in ticks is tickCount plus the partial tick, so rotation-driven effects stay smooth
		// between ticks.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;
		// Riders and dead entities keep zero limb swing; babies swing three times faster, and the
		// amount is capped at 1.
		if (!rider && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbSwingAmount = Math.min(1.0F, limbSwingAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// The average of |x| and |z| velocity must reach the threshold. For example, (0.02, 0,
		// 0.04) gives 0.03; limb swing must also be nonzero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
		AnimationState<DwellerSleepSpawnerEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Yaw offset and pitch are passed negated, as the animation data expects.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(rider, entity.isBaby(), -headYawOffset, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		// This 0.01 lift comes after animation setup, so it shifts the model frame and every bone
		// frame alike.
		stack.translate(0.0F, 0.01F, 0.0F);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are placed at this interpolated world position plus their pose-stack offsets.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// selected narrows the walk to bones on paths toward requested names, so unrelated
		// branches are never transformed.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024 cap counts the model frame too, bounding the output even for huge models.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * A null requested or selected set means every bone; recursion stops past depth 128 or at 1024
	 * entries.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			// This is the same transform order renderRecursively applies at its diagnostic point,
			// so the frames match the drawn pose.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				// Each axis is the image of a unit point minus the origin's image, so it carries
				// rotation and scale but no translation. For example, a bone scaled by 2 yields
				// axis vectors of length 2.
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with NaN or infinite parts are dropped rather than stored.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot is undone before the children, so each child starts from this bone's
			// transform without its pivot offset.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the stack balanced after an early return or an exception.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, DwellerSleepSpawnerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// The previous capture is saved and cleared, so a nested or rerender call draws plain
		// cubes and the outer capture comes back afterwards.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				// Alpha comes from the top byte; for example, 0x80FFFFFF gives 128/255 ≈ 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// The traversal inside super calls renderCubesOfBone, which fills the capture before
			// it is submitted below.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris bone path is used only outside a glow pass, since per-cube mask filtering needs
		// renderCube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a three-element array of zeros.
		if (!(raw instanceof DwellerSleepSpawnerEntity entity))
			return new double[3];
		double scale = 1.7 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The model bounds are scaled uniformly by both the renderer scale and the entity's own
		// scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the mask only while draw runs and restores the earlier mask even on an exception, so
	 * nested passes unwind correctly.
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

	/**
	 * Set only within render and only while debug drawing is on; otherwise both are null.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	@Override
	public void render(DwellerSleepSpawnerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse of the entry pose, times a bone's pose, gives that bone's position
				// relative to the entity with the camera transform removed.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				// The render offset is added, so markers follow the model where it is actually
				// drawn.
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, DwellerSleepSpawnerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial,
			int light, int overlay, int colour) {
		// Markers are reported only on the first pass and only for bones that
		// AnimationGroundSupport selects.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			org.joml.Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new org.joml.Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes hidden by the mask are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// Cubes that CubeGeometrySupport handles skip GeckoLib's default cube drawing.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
