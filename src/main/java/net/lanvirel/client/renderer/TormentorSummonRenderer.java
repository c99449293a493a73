/*
 * Draws the tormentor summon through GeckoLib and also rebuilds its animated pose without drawing,
 * to report world-space bone frames and default bounds. A call to render records debug
 * ground-marker data, then GeckoLib runs preRender, actuallyRender, renderRecursively,
 * renderCubesOfBone and renderCube in turn, and each of these overrides reads the shared fields.
 * Each field is set for the span of one call and restored in a finally block, so a nested call
 * such as a layer re-render or a glow pass sees its own value and never inherits a stale one.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorSummonEntity;
import net.lanvirel.entity.layer.TormentorSummonLayer;
import net.lanvirel.entity.model.TormentorSummonModel;
import net.lanvirel.procedures.TormentorSummonScaleProcedure;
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
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public class TormentorSummonRenderer extends GeoEntityRenderer<TormentorSummonEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a GPU mesh was selected; while set,
	 * renderCubesOfBone samples bone poses into it instead of emitting cube vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; renderCube then drops cubes the mask hides, and
	 * renderCubesOfBone skips the CubeGeometrySupport bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, set only while ground debug drawing is enabled,
	 * so renderRecursively can turn bone matrices back into offsets from the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated world position plus render offset that matches geckoGroundDrawInverse.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public TormentorSummonRenderer(final EntityRendererProvider.Context context) {
		super(context, new TormentorSummonModel());
		// A radius of zero turns off the vanilla ground shadow.
		this.shadowRadius = 0.0F;
		this.addRenderLayer(new TormentorSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(final TormentorSummonEntity animatable, final ResourceLocation texture, final MultiBufferSource bufferSource, final float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Any alpha below 255 in the body tint needs a translucent type; for example tint
		// 0x80FFFFFF gives 0x80 = 128 and so entityTranslucent. The unsigned shift keeps the sign
		// bit out of the alpha.
		return bodyArgb(animatable) >>> 24 < 255 ? RenderType.entityTranslucent(this.getTextureLocation(animatable)) : RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(final PoseStack poseStack, final TormentorSummonEntity animatable, final BakedGeoModel model, final MultiBufferSource bufferSource, final VertexConsumer buffer, boolean isReRender, final float partialTick, final int packedLight,
	                      final int packedOverlay, final int colour) {
		// Both bones are hidden on every pass, so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The scale fields are set before super.preRender, which is where they are applied.
		float scale = (float) TormentorSummonScaleProcedure.execute(animatable);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, not on re-render passes.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TormentorSummonEntity entityLivingBaseIn) {
		// Returning zero removes the sideways death tilt that applyRotations would otherwise
		// apply.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Rebuilds the pose that rendering would use, but without drawing; an entity of any other
		// type gets an empty map.
		if (!(rawEntity instanceof TormentorSummonEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = (float) TormentorSummonScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		// A NaN or infinite scale from the procedure or the preview would corrupt every frame, so
		// no bones are reported.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (2500 is 50²) the body turns a further 20%. For example, head
		// 100° and vehicle 0° clamp to 85°, the body becomes 15° + 17° = 32°, and netHeadYaw is
		// 68°.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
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
		// This goes through the override below, so the ultimate visual yaw replaces bodyYaw here
		// as well.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb motion is read only when the entity is not sitting and is alive; a baby swings
		// three times faster, and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Average horizontal speed must reach the threshold and the limbs must move; for example
		// velocity x 0.03, z 0.01 averages to 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<TormentorSummonEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Running the animations writes the current bone transforms into the baked model, and the
		// walk below reads them.
		this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The whole-model frame is stored under MODEL_FRAME only when all its values are finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Requested names narrow the walk to the selected bones and their hierarchy;
		// geckoRendererWalk checks membership in this set.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf makes the result unmodifiable, and its iteration order is unspecified, so the
		// insertion order is not kept.
		return Map.copyOf(result);
	}

	/**
	 * Applies the bone transforms in GeckoLib's order (move to bone, pivot, rotate, scale) and
	 * samples the frame at the pivot before undoing the pivot for the children. Position is the
	 * transformed origin; each axis is a transformed unit point minus that position, so it carries
	 * rotation and scale but no translation. A null requested records every bone. Depth is capped
	 * at 128 and entries at 1024.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push and the pop in finally keep the shared stack balanced even if a bone transform
		// throws.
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
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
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

	private float ultimateVisualYaw(TormentorSummonEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(TormentorSummonEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
		// The yaw is replaced by the entity's sampled visual yaw before the rotations are applied.
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorSummonEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
	                           int colour) {
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A capture is only attempted on the first pass, and only when a mesh is available for
			// this model, texture and type. The translucent flag is true only when renderType is
			// the same object as entityTranslucent for this texture.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, (colour >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// Colour is split into float channels; for example 0x80FF4020 gives r 1.0, g ≈0.251, b
			// ≈0.125, a ≈0.502. The bufferSource must be a BufferSource, or the cast throws.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, (colour >> 16 & 255) / 255.0F, (colour >> 8 & 255) / 255.0F, (colour & 255) / 255.0F, (colour >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// Three routes: sample into the GPU capture, let CubeGeometrySupport draw the whole bone
		// when Iris entity buffers are in use and no glow pass is active, or fall back to per-cube
		// rendering.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
		} else if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour)) {
			// the bone was already drawn by CubeGeometrySupport
		} else {
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Returns three zeros for other entity types; otherwise the model bounds are scaled on
		// every axis by procedure scale × preview scale × native scale.
		if (!(raw instanceof TormentorSummonEntity entity))
			return new double[3];
		double scale = TormentorSummonScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs draw with texture as the glow mask, then restores the earlier mask even if draw throws.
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
	public void render(TormentorSummonEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, TormentorSummonEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
	                              int colour) {
		// Only on the first pass, with debug data set and a marker wanted for this bone. The bone
		// transform is rebuilt on a copy of the current pose, and multiplying by the render-entry
		// inverse gives the pivot relative to the entity, which is then placed at the world
		// origin.
		if (!isReRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes the mask reports as not visible are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport returns true when it has drawn the cube itself.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	public static int bodyArgb(TormentorSummonEntity entity) {
		// The entity tint is multiplied by the shared draw colour.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorSummonEntity entity) {
		// Takes no account of the entity and returns the shared draw colour.
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorSummonEntity entity, float partialTick, int packedLight) {
		Color original = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// An opaque white tint leaves the colour unchanged, so the original is returned without a
		// multiply.
		if (tint == 0xFFFFFFFF)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
