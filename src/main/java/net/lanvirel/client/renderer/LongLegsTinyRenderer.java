/*
 * Renders the LongLegsTinyEntity model through GeckoLib and exposes extra views of the same pose:
 * world-space bone frames computed off-screen, default model bounds, and a ground debug marker at
 * chosen bones. Cube drawing goes one of three ways: bones are sampled into a GPU mesh capture,
 * cubes are filtered by a glow mask, or cubes are handed to CubeGeometrySupport before falling
 * back to GeckoLib. The four fields are per-call state. Each is set around a call and restored in
 * a finally block, so a nested or re-entrant render gets back the value it started with.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.LongLegsTinyEntity;
import net.lanvirel.entity.model.LongLegsTinyModel;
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

public class LongLegsTinyRenderer extends GeoEntityRenderer<LongLegsTinyEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender once a mesh has been selected; while set,
	 * renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass; while non-null, renderCube drops cubes that are not visible
	 * under this mask, and the CubeGeometrySupport bone path is skipped.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix on entry to render, used to turn bone transforms back into
	 * offsets from the entity; null unless ground debug drawing is on for this entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, the world point those offsets are added to.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public LongLegsTinyRenderer(EntityRendererProvider.Context context) {
		super(context, new LongLegsTinyModel());
		this.shadowRadius = 0;
	}

	@Override public RenderType getRenderType(LongLegsTinyEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default choice; otherwise cutout without back-face
		// culling, using the entity's own texture.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override public void preRender(PoseStack poseStack, LongLegsTinyEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// geckoRendererBones and geckoRendererDefaultBounds repeat this 0.9, so they must change
		// together with it.
		scaleHeight = 0.9F;
		scaleWidth = 0.9F;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass, not on re-render passes, and skipped when the scale is
		// 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/**
	 * Rebuilds the render pose on a fresh PoseStack, runs the model's animations, then walks the
	 * bones into world-space frames. It returns an immutable map, which is empty for other entity
	 * types or a non-finite scale.
	 */
	@Override public Map<String,GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof LongLegsTinyEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.9F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding clamps the head to within 85 degrees of the vehicle's body. With head 100 and
		// vehicle body 0: clamped 85, body 15, and since 85² > 2500 it gains 17, giving body 32
		// and net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity ridingEntity) {
			bodyYaw = Mth.rotLerp(partialTick, ridingEntity.yBodyRotO, ridingEntity.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limb motion stays zero while sitting or dead; babies swing three times as fast and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3.0F;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches the motion threshold while the limb
		// amount is nonzero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= getMotionAnimThreshold(entity) && limbAmount != 0.0f;
		AnimationState<LongLegsTinyEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		// Poses the baked model's bones for this tick; the walk below reads those bone values.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01f, 0.0F);
		var result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
		// Bone offsets from the stack are relative to this interpolated position, so adding them
		// gives world coordinates.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// requested picks the bones that get recorded, and selected prunes the walk to the
		// hierarchy that leads to them.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// 1024 entries caps the map size across all roots.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Applies bones in GeckoLib's per-bone order and records a frame for each requested bone. A
	 * null requested records every bone, and a null selected walks every bone. Depth past 128
	 * stops recursion, and the finally pop keeps the stack balanced.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, java.util.Map<String,GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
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
				// Axes are transformed unit points minus the origin, so they carry rotation and
				// scale; a bone scaled 2 under a 0.9 visual scale gets an x axis of length 1.8.
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children start from the pivot-undone matrix, the same order GeckoLib uses when
			// rendering.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override public void actuallyRender(PoseStack poseStack, LongLegsTinyEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// The previous capture is restored in finally so a nested render cannot leave this one's
		// capture behind.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture is tried only on the first pass; alpha comes from the top byte, so
			// 0x80FFFFFF gives 128/255 ≈ 0.50.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType,
						texture, bufferSource, (colour >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			// Running the normal render while gpuCapture is set makes renderCubesOfBone sample
			// every visited bone.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, colour);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource)bufferSource, packedLight,
						packedOverlay, ((colour >> 16) & 255) / 255.0F, ((colour >> 8) & 255) / 255.0F,
						(colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and no glow pass, CubeGeometrySupport may take the whole bone;
		// a false return falls through to GeckoLib.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof LongLegsTinyEntity entity) {
			// All three axes use 0.9 × preview scale × entity scale, matching the bone frames;
			// other entities get a zero array.
			double scale = 0.9 * entity.geckoPreviewScale();
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * The mask is in force only while draw runs and is restored even if draw throws.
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

	@Override public void render(LongLegsTinyEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// A copy is inverted so the live pose matrix is not changed.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ())
				).add(this.getRenderOffset(entity, partial));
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

	@Override public void renderRecursively(PoseStack poseStack, LongLegsTinyEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are placed only on the first pass and only for bones the debug support asks for.
		if (!isReRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry pose times the bone pose gives the bone pivot relative to the entity,
			// independent of camera transforms.
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// Glow passes skip hidden cubes entirely; CubeGeometrySupport then gets first chance at
		// each cube before GeckoLib.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
