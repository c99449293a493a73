/*
 * Draws the centipede stalker through GeckoLib at 1.6 times scale and also answers two queries
 * without drawing: world-space frames for bones and default model bounds. actuallyRender can open
 * a GPU mesh capture, and while it is open renderCubesOfBone samples bones instead of emitting
 * vertices. geckoGlowPass limits renderCube to cubes visible in a glow mask. render records an
 * inverse pose and an origin so that renderRecursively can place debug ground markers in world
 * space. Each of these per-call fields is saved first and restored in a finally block, so nested
 * or throwing calls leave the outer state unchanged.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.CentipedeStalkerEntity;
import net.lanvirel.entity.model.CentipedeStalkerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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

public class CentipedeStalkerRenderer extends GeoEntityRenderer<CentipedeStalkerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call that opened a capture; renderCubesOfBone reads
	 * it to choose between sampling and drawing.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Glow texture set by geckoGlowPass for the length of its draw; when non-null, renderCube
	 * filters by mask and renderCubesOfBone skips the Iris bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose that render received, set only when debug ground drawing is enabled;
	 * renderRecursively multiplies a bone pose by it to get the bone's offset from that pose.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with geckoGroundDrawInverse; the two
	 * are set and cleared together.
	 */
	private Vec3 geckoGroundDrawOrigin;
	public CentipedeStalkerRenderer(EntityRendererProvider.Context context) {
		super(context, new CentipedeStalkerModel());
		this.shadowRadius = 0f;
	}

	/**
	 * Invisible entities keep GeckoLib's default type; visible ones render as cutout without culling.
	 */
	@Override
	public RenderType getRenderType(CentipedeStalkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CentipedeStalkerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// super.preRender uses these to scale the model; geckoRendererBones and
		// geckoRendererDefaultBounds repeat the 1.6 factor so their results match what is drawn.
		this.scaleHeight = 1.6f;
		this.scaleWidth = 1.6f;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, not on re-render passes.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof CentipedeStalkerEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1.6f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding, body yaw follows the vehicle and the head offset is clamped to ±85°. Past
		// 50° (2500 = 50²) the body turns 20% toward the head. Example: head 100, vehicle body 20
		// gives clamped 80 and body 20+16 = 36, so netHeadYaw is 64.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by standing eye height minus 0.1.
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0f;
		float limbAmount = 0f;
		// Limb values stay zero while riding or dead; babies swing three times as fast, and amount
		// is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means average horizontal speed at or above the threshold with nonzero limb
		// amount; velocity (0.1, 0, 0.05) averages 0.075.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<CentipedeStalkerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Animation writes bone transforms into the baked model, and the walk below reads them.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01f, 0);
		java.util.Map<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Bone positions are offsets from this interpolated position, so every frame ends up in
		// world coordinates.
		Vec3 origin = new Vec3(
			Mth.lerp(partialTick, entity.xOld, entity.getX()),
			Mth.lerp(partialTick, entity.yOld, entity.getY()),
			Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The root transform is stored under MODEL_FRAME only if all its values are finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Restricts the walk to the hierarchy around the requested names; the walk treats a null
		// set as no restriction.
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected =
			GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				bone -> bone.getName(), bone -> bone.getChildBones());
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// Total entries are capped at 1024, and the same check repeats at every level of the
			// walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Applies each bone's transforms in GeckoLib's render order, records a frame, undoes the
	 * pivot, then recurses. pushPose/popPose give each sibling its parent's pose. The walk stops
	 * at 1024 entries or depth over 128, and a bone outside selected is skipped along with all its
	 * descendants.
	 */
	private static void geckoRendererWalk(PoseStack stack,
												 software.bernie.geckolib.cache.object.GeoBone bone,
												 Vec3 origin,
												 java.util.Map<String, GeckoRendererBoneFrame> result,
												 int depth,
												 java.util.Set<String> requested,
												 java.util.Set<?> selected) {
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
			// Unrequested bones are not recorded but still pass their transforms to their
			// children. A repeated bone name overwrites the earlier entry.
			if (requested == null || requested.contains(bone.getName())) {
				// Bone frame: position plus the transformed unit axes relative to it
				org.joml.Matrix4f m = stack.last().pose();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				// Axis vectors are differences from the origin, so they carry rotation and scale
				// but no translation; a bone scaled by 2 gives an x axis of (2, 0, 0).
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
					origin.add(p.x, p.y, p.z),
					new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
					new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
					new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before the children matches how GeckoLib nests bone transforms.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, CentipedeStalkerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is kept and the field cleared, so a nested call starts without one and
		// the outer one returns in finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Alpha comes from the top byte of color: 0x80FFFFFF gives 128/255 ≈ 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// With gpuCapture set, the bone traversal in super samples poses into the mesh instead
			// of emitting vertices.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null) {
				// The buffer source must be a MultiBufferSource.BufferSource here. RGB come from
				// the lower bytes: 0xFF336699 gives 0.2, 0.4, 0.6.
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, ((color >> 16) & 255) / 255f,
					((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While a GPU mesh capture is active, bones are sampled instead of drawn
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris path is taken only outside a glow pass, and only when renderBone reports that
		// it drew the bone; otherwise GeckoLib draws it.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Non-stalker entities get zero bounds.
		if (!(raw instanceof CentipedeStalkerEntity entity))
			return new double[3];
		// Each axis is scaled by 1.6 × preview scale × native scale, the same factors
		// geckoRendererBones uses.
		double scale = 1.6 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
			scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the mask only while draw runs and restores the previous one even if draw throws, so
	 * nested passes return to the outer mask.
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
	public void render(CentipedeStalkerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied because invert changes the matrix in place, and the live
				// stack must stay intact.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
					Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
					.add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, CentipedeStalkerEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Runs only on first passes with debug drawing active, for bones that debugDrawMarker
		// selects.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack applies the bone transforms so the real stack is left untouched.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry pose times bone pose gives the bone's position relative to the
			// entity's render origin, which is then added to the recorded world origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
				.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes outside the glow mask are skipped
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport returns true when it has drawn the cube itself, which skips
		// GeckoLib's default drawing.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
