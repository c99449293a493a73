/*
 * Renders the spider moth entity through GeckoLib with a cutout texture, a scale taken from a
 * procedure and one extra render layer. It also gives callers per-bone world-space frames and
 * default bounds by replaying the entity's animation into a fresh PoseStack without drawing
 * anything. Three things can redirect a normal draw: actuallyRender may install a GPU capture that
 * samples bones instead of emitting cubes, geckoGlowPass sets a glow mask that filters cubes, and
 * render stores ground-debug matrices that renderRecursively reads. Each of these fields is saved
 * before and restored in a finally block, so nested calls leave the outer value in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.SpiderMothEntity;
import net.lanvirel.entity.layer.SpiderMothLayer;
import net.lanvirel.entity.model.SpiderMothModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderMothRenderer extends GeoEntityRenderer<SpiderMothEntity> implements GeckoRendererBoneSource,GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender, and only when a mesh was selected; while it is set,
	 * renderCubesOfBone samples each bone into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the length of geckoGlowPass; while it is non-null, renderCube drops cubes the
	 * mask hides and renderCubesOfBone skips the Iris path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix as it stood when render began; renderRecursively multiplies bone
	 * poses by it to get their offsets from the render origin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, to which those offsets are added to get
	 * world coordinates.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public SpiderMothRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderMothModel());
		this.shadowRadius = 3f;
		this.addRenderLayer(new SpiderMothLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMothEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; all others use a no-cull cutout of
		// getTextureLocation rather than the texture that was passed in.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}

		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMothEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Both helper bones are hidden again on every pre-render pass, so their cubes are never
		// drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));

		// The procedure's result drives both scaleHeight and scaleWidth, which the parent
		// preRender applies.
		float scale = (float) net.lanvirel.procedures.SpiderMothDwellerEntityVisualScaleProcedure.execute(animatable.level(), animatable.getX(), animatable.getY(), animatable.getZ(), animatable);
		this.scaleHeight = scale;
		this.scaleWidth = scale;

		float previewScale = animatable.geckoPreviewScale();
		// The preview factor is applied only on the primary pass, not on re-renders.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMothEntity animatable) {
		// Zero means the dying entity gets no sideways tilt.
		return 0;
	}
	/**
	 * Works out the pose the renderer would draw without drawing it: it builds the same scale and
	 * rotation stack, runs the animation, then walks the bone tree. It returns an empty map for
	 * other entity types or when the scale is not finite.
	 */
	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderMothEntity entity))
			return java.util.Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel geckoModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
		// Procedure scale times preview scale; for example 2.0 times 0.5 gives 1.0.
		float visualScale = (float) net.lanvirel.procedures.SpiderMothDwellerEntityVisualScaleProcedure.execute(entity.level(), entity.getX(), entity.getY(), entity.getZ(), entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (2500 = 50²) the body turns 20% toward the head. For example
		// head 80°, vehicle 0°: clamped 80, body 0 + 16 = 16, netHeadYaw 64.
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is moved against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Goes through the overridden applyRotations, so the frames use the same visual yaw as the
		// drawn model.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb swing and amount stay zero when sitting or dead; babies swing three times faster,
		// and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		// Counts as moving when the mean absolute horizontal velocity reaches the threshold and
		// limbs are swinging; for example x 0.1 and z 0.05 give 0.075.
		software.bernie.geckolib.animation.AnimationState<SpiderMothEntity> state = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount,
				partialTick, (float) (Math.abs(entity.getDeltaMovement().x) + Math.abs(entity.getDeltaMovement().z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		// Head yaw and pitch are negated before they are handed to the model data.
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Animating here updates the baked bones' state, which the walk below then reads.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01F, 0);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Pose-stack positions are relative to the entity, so the interpolated world position is
		// added to each frame.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The whole-model frame is stored only when all its values are finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Contains only the requested bones and their ancestors; the walk skips any bone not in
		// this set.
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(geckoModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (software.bernie.geckolib.cache.object.GeoBone root : geckoModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	// Records the world-space frame of each requested bone, capped at 1024 bones and 128 levels deep
	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.phys.Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth,java.util.Set<String> requested,java.util.Set<?> selected) {
		// A null selected set prunes nothing, and a null requested set records every bone visited.
		if (result.size() >= 1024 || depth > 128 || selected!=null&&!selected.contains(bone))
			return;
		// Push and pop wrap every step so that each sibling starts from its parent's pose, even if
		// a step throws.
		stack.pushPose();
		try {
			// Translation, pivot, rotation and scale are applied in that order to place the bone's
			// pivot in model space.
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The origin is the image of zero, and each axis is a unit vector's image minus
				// that origin, so bone scale shows up as axis length; a scale of 2 gives axes of
				// length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is removed before recursing, so children build on the parent's
			// transform without it.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}
	private float ultimateVisualYaw(SpiderMothEntity entity, float partialTick, float vanillaYaw) {
		// The entity decides the final visual yaw from the yaw it is given.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderMothEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
		// The yaw is replaced before the parent applies its rotations.
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, SpiderMothEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// The capture is cleared for this call so that re-renders, or a null select result, draw
		// cubes normally.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				// Alpha comes from the top byte of colour; 0x80 gives 128/255 ≈ 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			// During this call renderCubesOfBone feeds each bone into the capture, if one is set.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// The packed ARGB is split into channels, so 0xFFFF8000 gives r 1.0, g ≈ 0.502, b 0.0,
			// a 1.0.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 0xFF) / 255.0F, ((colour >> 8) & 0xFF) / 255.0F,
						(colour & 0xFF) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// While a capture is set, it takes the bone's pose and no vertices are written.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// Not used during glow passes, so each cube still reaches renderCube, where the mask is
		// checked.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Other entity types get three zero extents.
		if (!(raw instanceof SpiderMothEntity entity))
			return new double[3];
		double scale = net.lanvirel.procedures.SpiderMothDwellerEntityVisualScaleProcedure.execute(entity.level(), entity.getX(), entity.getY(), entity.getZ(), entity) * entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel geckoModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The model's bounds are scaled evenly on all three axes by the visual scale times the
		// entity's own scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(geckoModel), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}
	/**
	 * Sets the glow mask only while draw runs and then restores the previous one, so nested passes
	 * also work.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}
	@Override
	public void render(SpiderMothEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// The previous values are saved, so an inner render cannot leave its own matrices behind.
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Taken before the parent applies the entity's transforms, so the bone poses found
				// later can be mapped back to this starting point.
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, SpiderMothEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Only on the primary pass, when debug drawing was set up in render and this bone is
		// marked.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// A separate stack starts from the current pose, so the bone's transform can be
			// computed without changing the stack used for drawing.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The inverse of the start pose times the bone's pose gives the bone pivot relative to
			// the render origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes the mask hides are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// The helper either draws the cube itself and returns true, or the parent's cube rendering
		// runs.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
