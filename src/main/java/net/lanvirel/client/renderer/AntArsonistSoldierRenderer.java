/*
 * Draws the ant arsonist soldier through GeckoLib at a fixed eight-times scale with a cutout
 * texture, and also supplies per-bone world frames and default bounds to other code.
 * geckoRendererBones repeats the live renderer's scaling, rotation and animation steps on a fresh
 * PoseStack, then walks the bone tree to record each bone's position and axes. The gpuCapture,
 * glow-mask and ground-debug fields hold state for one call: each is set around a super call and
 * restored in a finally block, so nested calls leave the earlier values intact. renderCubesOfBone
 * and renderCube read that state to send cube drawing to a capture, a glow filter or
 * CubeGeometrySupport before falling back to GeckoLib.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.layer.AntArsonistSoldierLayer;
import net.lanvirel.entity.model.AntArsonistSoldierModel;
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

public class AntArsonistSoldierRenderer extends GeoEntityRenderer<AntArsonistSoldierEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Sets both scaleHeight and scaleWidth in preRender; bone frames and bounds multiply by the
	 * same value so they match the drawn size.
	 */
	private static final float ENTITY_SCALE = 8.0f;
	/**
	 * Non-null only inside a first-pass actuallyRender that found a mesh; while it is set,
	 * renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only while geckoGlowPass runs; while non-null, renderCube drops cubes that
	 * GlowMaskSupport reports as not visible for this texture, and the Iris bone path is skipped.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * The inverted pose matrix at render entry, together with the interpolated world origin below,
	 * lets renderRecursively turn a bone matrix back into a world position; both are null when
	 * debug drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public AntArsonistSoldierRenderer(EntityRendererProvider.Context context) {
		super(context, new AntArsonistSoldierModel());
		shadowRadius = 2f;
		this.addRenderLayer(new AntArsonistSoldierLayer(this));
	}

	@Override
	public RenderType getRenderType(AntArsonistSoldierEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default type; otherwise the cutout type uses
		// getTextureLocation rather than the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistSoldierEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		// ifPresent makes a model without these bones harmless; hiding them each frame keeps them
		// out of the draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// Fixed renderer scale; the optional preview scale is applied once, on the first pass only.
		this.scaleHeight = ENTITY_SCALE;
		this.scaleWidth = ENTITY_SCALE;
		float previewScale = animatable.geckoPreviewScale();
		if (!isReRender && previewScale != 1.0f) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistSoldierEntity animatable) {
		// Zero removes the death tip-over rotation, so a dying body stays upright.
		return 0.0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof AntArsonistSoldierEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Use the same visual scale as the live renderer so bone frames match what is drawn.
		float visualScale = ENTITY_SCALE * entity.geckoPreviewScale();
		// A NaN or infinite preview scale would spread through every matrix, so no frames are
		// produced at all.
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		// Mirrors the living renderer: while riding a living vehicle the body follows the
		// vehicle's yaw and the head is held within ±85°. When the offset exceeds 50° (2500 =
		// 50²), the body turns 20% further toward the head. For example, head 100 and vehicle 0
		// give clamped 85, body 15 + 17 = 32, and net head yaw 68.
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// Shifts the model against the bed direction by standing eye height minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		// Apply the entity's own scale to the pose stack, as the living renderer does.
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This goes through the override below, so the entity's visual yaw replaces bodyYaw here
		// as it does when drawing.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb values stay zero while sitting or dead. A baby swings three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Averages |vx| and |vz| against the motion threshold, and also needs a nonzero limb
		// amount, so a sitting or dead entity never counts as moving.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f) >= this.getMotionAnimThreshold(entity)
				&& limbAmount != 0f;
		AnimationState<AntArsonistSoldierEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are negated before they go into the model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Poses the baked model's bones for this tick; the walk below reads those bone transforms.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01f, 0);
		var result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
		// The stack starts at identity in entity-local space, so bone offsets are added to this
		// interpolated world position.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// selected limits which branches are walked, while requested decides which bone names get
		// a frame.
		Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so
		// insertion order is not kept.
		return java.util.Map.copyOf(result);
	}

	/**
	 * Applies the same four RenderUtil steps GeckoLib uses to place a bone, then records the
	 * images of the origin and unit axes. The walk stops past depth 128 or at 1024 entries. A null
	 * selected visits every bone, and a null requested records every bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128)
			return;
		if (selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Each axis is a transformed unit point minus the transformed origin, so it
				// carries rotation and scale: an unrotated bone under scale 8 gets x = (8,0,0).
				Vector3f p = m.transformPosition(new Vector3f()), x = m.transformPosition(new Vector3f(1, 0, 0)),
						y = m.transformPosition(new Vector3f(0, 1, 0)), z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoes the pivot offset before descending, so children are placed relative to the
			// bone and not its pivot.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the stack balanced when the child loop returns early or
			// throws.
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(AntArsonistSoldierEntity entity, float partialTick, float vanillaYaw) {
		// The vanilla yaw is handed to the entity, which returns the yaw to draw with.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(AntArsonistSoldierEntity entity, com.mojang.blaze3d.vertex.PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, AntArsonistSoldierEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, int colour) {
		// The previous capture is saved and cleared, so a nested render starts empty and the outer
		// one resumes afterward.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
						(colour >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
					colour);
			// Unpacks ARGB for submission: 0x80FF4020 gives r 1.0, g ≈0.251, b ≈0.125, a ≈0.502.
			// The cast requires buffers to be a BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((colour >> 16) & 0xff) / 255f, ((colour >> 8) & 0xff) / 255f, (colour & 0xff) / 255f,
						(colour >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			int color) {
		// While a capture is active, bone transforms are sampled and no vertices are emitted here.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// A true result from renderBone means the bone is already drawn, so GeckoLib's own drawing
		// is skipped.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof AntArsonistSoldierEntity entity) {
			// Bounds scale uniformly by 8 × preview scale × entity scale; other entity types get a
			// zero triple.
			double scale = ENTITY_SCALE * entity.geckoPreviewScale();
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
					scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[] { 0, 0, 0 };
	}

	/**
	 * Restores the previous mask even if draw throws, so glow passes can nest.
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
	public void render(AntArsonistSoldierEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Copies the pose first because invert changes the matrix in place.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
			} else {
				// Null fields make renderRecursively skip markers for this entity.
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
	public void renderRecursively(PoseStack stack, AntArsonistSoldierEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay,
			int colour) {
		// Applies the bone transform to a copy of the current pose, leaving the render stack
		// untouched. Multiplying by the entry inverse gives the pivot relative to the render
		// origin, which is then added to the world origin plus render offset.
		if (!rerender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// Glow filtering comes first; CubeGeometrySupport then gets the cube, and GeckoLib draws
		// it only if that returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
