/*
 * Draws the arachnoid entity through GeckoLib at a fixed sevenfold scale, and can also report
 * per-bone world-space frames and default bounds without drawing anything. geckoRendererBones
 * rebuilds the pose a draw would use (scale, riding yaw, sleeping offset, rotations, animation
 * state) and then walks the bone tree to record frames. During a real draw, actuallyRender may
 * install a GPU mesh capture that samples each bone instead of emitting vertices. render may also
 * store a ground-debug inverse matrix that renderRecursively uses to place markers. Every per-draw
 * field is saved and restored in a finally block, so nested or failing draws leave the outer
 * values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.lanvirel.entity.layer.ArachnoidTrisectorLayer;
import net.lanvirel.entity.model.ArachnoidTrisectorModel;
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

public class ArachnoidTrisectorRenderer extends GeoEntityRenderer<ArachnoidTrisectorEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender, and only once a mesh has been selected; while it is
	 * set, renderCubesOfBone samples bones into it and writes no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while non-null, renderCube drops cubes that
	 * GlowMaskSupport reports as not visible, and renderCubesOfBone skips the bone-level geometry
	 * path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry; together with the origin below it turns a bone's pose
	 * matrix back into a world point for debug markers.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public ArachnoidTrisectorRenderer(EntityRendererProvider.Context context) {
		super(context, new ArachnoidTrisectorModel());
		this.shadowRadius = 8F;
		this.addRenderLayer(new ArachnoidTrisectorLayer(this));
	}

	@Override
	public RenderType getRenderType(ArachnoidTrisectorEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Visible entities draw with cutout and no back-face culling; invisible ones fall back to
		// the base render type.
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ArachnoidTrisectorEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// This 7 has to match the 7 used in geckoRendererBones and geckoRendererDefaultBounds, or
		// the reported frames and bounds drift away from the drawn model.
		float scale = 7f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scaling is applied only on the first pass, not on re-renders of the same model.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(ArachnoidTrisectorEntity animatable) {
		// Zero disables the death tip-over rotation.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ArachnoidTrisectorEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// A preview scale of 0.5 gives 3.5. A NaN or infinite result returns an empty map instead
		// of producing non-finite frames.
		float visualScale = 7f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to ±85°; past 50° (2500 = 50²) the body turns a further 20% toward the head.
		// With head 100 and vehicle 0, clamped is 85, body becomes 15 + 17 = 32, and netHeadYaw is
		// 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted along the bed direction by eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This goes through the overridden applyRotations, so frames use the same sampled yaw as
		// drawing.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb motion is used only when not riding and alive. Babies swing three times faster, and
		// the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving is true when the mean of |vx| and |vz| reaches the threshold and limbAmount is
		// nonzero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<ArachnoidTrisectorEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// The state is filled and animations are handled here so that bone transforms are posed
		// before the walk below reads them.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01f, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames hold positions relative to the stack, and this interpolated origin is added to
		// each one.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Selected holds the requested bones plus what is needed to reach them; the walk prunes
		// any bone not in it.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy.
		return Map.copyOf(result);
	}

	// Walks the bone tree, recording a world-space frame for each requested bone (capped at 1024 frames, depth 128)
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
			Set<String> requested, Set<?> selected) {
		// The depth limit guards against very deep or cyclic child lists.
		if (result.size() >= 1024 || depth > 128)
			return;
		// A null selected set walks every bone.
		if (selected != null && !selected.contains(bone))
			return;
		// Pop in finally keeps the shared stack balanced even if a transform throws, so each
		// sibling starts from its parent's pose.
		stack.pushPose();
		try {
			// The same transform sequence is used for debug markers in renderRecursively.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The bone origin and the images of the unit axes; subtracting p leaves axis
				// vectors that carry scale. A bone scaled by 7 with no rotation gets an x axis of
				// (7,0,0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Leaving the pivot before recursing gives children the bone's frame instead of its
			// pivot offset.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(ArachnoidTrisectorEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(ArachnoidTrisectorEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		// The body yaw is replaced by the entity's sampled visual yaw before the base rotations
		// run.
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, ArachnoidTrisectorEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved and the field cleared, so any nested render starts without a
		// capture.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture happens only on the first pass, with mesh support available and a render
			// type present.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				// Alpha comes from the top byte of ARGB; 0x80FFFFFF gives 128/255 ≈ 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// The base draw reaches renderCubesOfBone, which samples into the capture while it is
			// set.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Submission follows once every bone is sampled; buffers must be a BufferSource here.
			// RGB channels are unpacked from bits 16, 8 and 0.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xff) / 255.0F, ((color >> 8) & 0xff) / 255.0F,
						(color & 0xff) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// A bone being sampled is recorded in the capture and never drawn here.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// A true result means the bone's geometry was fully handled.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null)
			if (CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
				return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// A non-matching entity gets bounds of zero.
		if (!(raw instanceof ArachnoidTrisectorEntity entity))
			return new double[3];
		// Uniform scale: 7 × preview scale × native scale on all three axes.
		double scale = 7.0D * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The mask is restored even if draw throws, so later draws are not filtered.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(ArachnoidTrisectorEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			// When debug drawing is off, both fields are cleared so renderRecursively draws no
			// markers.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inverting so the stack's live matrix is left
				// unchanged.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()),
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
	public void renderRecursively(PoseStack stack, ArachnoidTrisectorEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are placed only on the first pass.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying by the entry inverse gives the bone point relative to render entry;
			// adding the stored origin turns it into a world position.
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, hidden cubes are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means the cube was drawn by the support code.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
