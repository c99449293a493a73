/*
 * Renders the tormentor larvae entity through GeckoLib, and also gives other renderer code
 * per-bone world-space frames and default model bounds. geckoRendererBones repeats the renderer's
 * own scaling, rotation and animation steps on a fresh pose stack, then walks the bone tree to
 * record each requested bone's origin and axis vectors. Drawing depends on three per-call fields:
 * a GPU capture set in actuallyRender that sends bone cubes into a mesh, a glow mask set by
 * geckoGlowPass that filters cubes, and a ground-draw inverse set in render that lets
 * renderRecursively place debug markers. Each is saved and restored in a finally block, so nested
 * or failing calls get back the outer value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorLarvaeEntity;
import net.lanvirel.entity.model.TormentorLarvaeModel;
import net.lanvirel.procedures.TormentorLarvaeEntityVisualScaleProcedure;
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

import org.jetbrains.annotations.Nullable;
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

public class TormentorLarvaeRenderer extends GeoEntityRenderer<TormentorLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while it is set,
	 * renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	@Nullable
	private net.lanvirel.client.renderer.AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * Mask texture for the duration of a geckoGlowPass draw; renderCube drops cubes it hides, and
	 * renderCubesOfBone skips the CubeGeometrySupport bone path while it is set.
	 */
	@Nullable
	private ResourceLocation geckoGlowMask;

	/**
	 * Inverse of the pose matrix at render entry, set only when ground debug drawing is enabled;
	 * together with the origin below it maps bone pivots to world positions.
	 */
	@Nullable
	private Matrix4f geckoGroundDrawInverse;

	@Nullable
	private Vec3 geckoGroundDrawOrigin;

	public TormentorLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorLarvaeModel());
		// A zero radius means no entity shadow is drawn.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's choice; otherwise the type is built from
		// getTextureLocation, not from the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorLarvaeEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
		// Helper bones are hidden on every frame before GeckoLib draws, so they never appear in
		// the rendered model.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The procedure's scale is written into scaleWidth and scaleHeight, which the superclass
		// preRender then applies.
		float visualScale = (float) net.lanvirel.procedures.TormentorLarvaeEntityVisualScaleProcedure.execute(animatable);
		this.scaleHeight = visualScale;
		this.scaleWidth = visualScale;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass, because re-renders draw onto the already scaled stack; a
		// scale of exactly 1 is skipped.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
	}

	@Override
	protected float getDeathMaxRotation(TormentorLarvaeEntity animatable) {
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorLarvaeEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Procedure scale times preview scale; a NaN or infinite product returns an empty map
		// instead of frames with broken coordinates.
		float visualScale = (float) net.lanvirel.procedures.TormentorLarvaeEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;

		// On a living vehicle the body follows the vehicle and the head offset is clamped to ±85.
		// Example: head 100, vehicle body 0 gives clamped 85 and body 15; since 85² = 7225 > 2500
		// (offset beyond 50), body gains 17 to 32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping entity is shifted opposite the bed direction by standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Goes through the override below, so these frames use the same adjusted body yaw as the
		// drawn model.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero while riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving needs average horizontal speed at or above the threshold and nonzero limb amount;
		// velocity (0.1, 0, -0.05) gives (0.1 + 0.05) / 2 = 0.075.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<TormentorLarvaeEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Runs the animation controllers for this instance, setting the bone transforms that the
		// walk below reads.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are left out rather than stored.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in the selected hierarchy are visited; the walk stops adding once 1024
		// entries exist.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returned as an unmodifiable copy, so callers cannot change the map.
		return Map.copyOf(result);
	}

	/**
	 * Applies the same per-bone transform order as RenderUtil rendering. A null requested set
	 * records every visited bone, and a null selected set visits all; depth above 128 stops
	 * descent. Each frame's position is the transformed origin plus the entity's interpolated
	 * position, and each axis is a transformed unit vector minus that point, so axes carry
	 * rotation and scale but no translation.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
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
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot offset before the children makes each child start from this bone's
			// transform, not from its pivot.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones())
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
		} finally {
			// Popping in finally keeps the shared stack balanced even if a child throws.
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(TormentorLarvaeEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	protected void applyRotations(TormentorLarvaeEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		// The entity's sampler receives the vanilla body yaw and returns the yaw actually used, in
		// both real rendering and frame sampling.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is kept and cleared so nested renders start without one; finally
		// restores it.
		net.lanvirel.client.renderer.AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture only on the first pass with mesh support and a type; mesh alpha comes from
			// the top colour byte. The translucent flag is true when the type equals
			// entityTranslucent for this texture.
			if (!reRender && net.lanvirel.client.renderer.AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				net.lanvirel.client.renderer.AnimatedWorldMesh.Mesh mesh = net.lanvirel.client.renderer.AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new net.lanvirel.client.renderer.AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submits after super has sampled every bone. Channels are unpacked from ARGB:
			// 0x80FF4000 gives red 1.0, green 0.25, blue 0, alpha about 0.5. The cast requires
			// buffers to be a BufferSource.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers and no glow pass, CubeGeometrySupport may draw the whole bone;
		// if it returns false, GeckoLib's per-cube drawing runs.
		if (net.lanvirel.client.renderer.AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && net.lanvirel.client.renderer.CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero array of length three.
		if (!(raw instanceof TormentorLarvaeEntity entity))
			return new double[3];
		double scale = net.lanvirel.procedures.TormentorLarvaeEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled uniformly by procedure scale times preview scale times the
		// entity's own scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask holds only while draw runs and is restored even if it throws, so a nested pass
	 * leaves the outer mask in place.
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
	public void render(TormentorLarvaeEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			// Both values are recorded from the incoming pose and the interpolated position plus
			// render offset, and are cleared when debug drawing is off, so stale values from
			// another entity are not used.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, TormentorLarvaeEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Only on the first pass and for marker bones. The current pose already holds the parent
		// bones' transforms; this bone's transforms are added, and multiplying by the entry
		// inverse gives the pivot relative to the render origin.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes hidden by the mask are not drawn.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport gets the first chance; true means it drew the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
