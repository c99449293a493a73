/*
 * Renders a GeckoLib segmented body entity and also hands other code its animated bone frames and
 * default bounds. geckoRendererBones rebuilds the renderer's pose on a fresh PoseStack: scale,
 * riding and sleeping adjustments, rotations and animation state. It then walks the bone tree into
 * world-space frames. Drawing flows from render through actuallyRender and renderRecursively down
 * to renderCubesOfBone and renderCube. Four instance fields carry state between those calls; each
 * is set for one outer call and restored in a finally block, so nested renders see the value that
 * was there before.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SegmentedBodyEntity;
import net.lanvirel.entity.model.SegmentedBodyModel;
import net.lanvirel.procedures.SegmentedHeadEntityVisualScaleProcedure;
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

public class SegmentedBodyRenderer extends GeoEntityRenderer<SegmentedBodyEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside a first-pass actuallyRender that selected a mesh; while set, bone cubes
	 * are sampled into it instead of written as vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the span of geckoGlowPass; cubes not visible under this mask are skipped, and
	 * while it is set the Iris cube path in renderCubesOfBone is bypassed.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, used to turn a bone matrix back into an offset
	 * from the render origin; null unless ground debug drawing is on for the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with the inverse above.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public SegmentedBodyRenderer(EntityRendererProvider.Context context) {
		super(context, new SegmentedBodyModel());
		this.shadowRadius = 0.9f;
	}

	@Override
	public RenderType getRenderType(SegmentedBodyEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource,
			float partialTick) {
		// Invisible entities keep the default render type; otherwise draw without back-face culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SegmentedBodyEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pre-render, including re-render passes.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		SegmentedBodyRenderer self = this;
		// The procedure's value feeds GeckoLib's height and width scale, so 1.5 enlarges the model
		// 1.5 times on both axes.
		float scale = (float) SegmentedHeadEntityVisualScaleProcedure.execute(animatable);
		self.scaleHeight = scale;
		self.scaleWidth = scale;
		// Extra preview scale, applied once outside of re-render passes.
		float previewScale = animatable.geckoPreviewScale();
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SegmentedBodyEntity animatable) {
		// A zero maximum keeps the body from tipping over while it dies.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (rawEntity instanceof SegmentedBodyEntity entity) {
			BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			
			// Same combined scale as preRender; a non-finite product yields an empty map rather
			// than frames full of NaN.
			float visualScale = (float) SegmentedHeadEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
			
			if (!Float.isFinite(visualScale)) return Map.of();
			
			stack.scale(visualScale, visualScale, visualScale);
			
			boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
			
			float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
			float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
			float netHeadYaw = headYaw - bodyYaw;
			
			// While riding a living vehicle, the body follows the vehicle's yaw and the head
			// offset is clamped to ±85°. Beyond 50° (2500 is 50 squared), the body turns a further
			// 20% of the offset. Example: head 100, vehicle 0 gives clamped 85 and body 15, then
			// plus 17 for 32, so netHeadYaw is 68.
			if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
				bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
				float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
				bodyYaw = headYaw - clamped;
				if (clamped * clamped > 2500.0F)
					bodyYaw += clamped * 0.2F;
				netHeadYaw = headYaw - bodyYaw;
			}
			
			if (entity.getPose() == Pose.SLEEPING) {
				Direction bed = entity.getBedOrientation();
				if (bed != null) {
					// A sleeping entity is shifted against the bed direction by its standing eye
					// height less 0.1.
					float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
					stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
				}
			}
			
			float nativeScale = entity.getScale();
			stack.scale(nativeScale, nativeScale, nativeScale);
			// The age passed in includes the partial tick, so rotations stay smooth between ticks.
			applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
			
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			// Limbs swing only when not riding and alive; babies swing three times as fast, and
			// the amount is capped at 1.
			if (!shouldSit && entity.isAlive()) {
				limbAmount = entity.walkAnimation.speed(partialTick);
				limbSwing = entity.walkAnimation.position(partialTick);
				if (entity.isBaby())
					limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			
			float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
			Vec3 velocity = entity.getDeltaMovement();
			// Average horizontal speed is compared with the threshold; for example, x 0.02 and z
			// 0.04 give 0.03. A zero limb amount is never counted as moving.
			boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<SegmentedBodyEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
			// State data is added and animations are handled before the bone walk below, in that
			// order.
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
			// This offset is applied after animation and before any frame is read, so every frame
			// includes it.
			stack.translate(0.0F, 0.01F, 0.0F);
			LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
			
			// Interpolated world position; every frame position is this plus the transformed local
			// origin.
			Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
			
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			
			// The walk visits only bones in the selected hierarchy and records only requested
			// names.
			Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
			
			for (GeoBone root : sourceModel.topLevelBones()) {
				// Results are capped at 1024 entries, checked before each root and each child.
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
			// Callers get an immutable copy of the insertion-ordered map.
			return Map.copyOf(result);
		}
		return Map.of();
	}

	/**
	 * Applies each bone's transforms in GeckoLib's order, then records position and axis vectors.
	 * Each axis is the image of a unit vector minus the position, so it carries rotation and
	 * scale: a bone scaled 2 on x yields an x axis twice as long. A bone not in selected prunes
	 * its whole subtree, and recursion stops past depth 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024) return;
		if (depth > 128) return;
		if (selected != null && !selected.contains(bone)) return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Undoing the pivot before recursing lets children start from this bone's unpivoted
			// frame.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Pop in finally keeps the shared stack balanced on early return or exception.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SegmentedBodyEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// A mesh is chosen only on the first pass. Alpha comes from the top colour byte:
			// 0x80FFFFFF gives 128/255, about 0.502.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// After super has sampled every bone, the capture is submitted with the RGB and alpha
			// split from color. buffers must be a BufferSource here, or the cast throws
			// ClassCastException.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// With a capture active, the bone's pose is sampled and no vertices are emitted.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris path is tried only outside a glow pass; if CubeGeometrySupport handles the
		// bone, the default drawing is skipped.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SegmentedBodyEntity entity) {
			
			// Model bounds are scaled uniformly by the visual, preview and native scales; any
			// other entity type gets three zeros.
			double scale = SegmentedHeadEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Runs draw with the mask set and restores the previous mask afterwards, so nested glow passes
	 * unwind correctly.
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
	public void render(SegmentedBodyEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Captures the pose and position at entry so renderRecursively can map bone
				// matrices back to world space.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, SegmentedBodyEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// When a marker is wanted, the current pose is copied, the bone's transforms are applied,
		// and the result is multiplied by the entry inverse. That gives the bone origin relative
		// to the render origin; adding the stored world origin gives world coordinates.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// Cubes hidden by the glow mask are dropped first; CubeGeometrySupport may then draw the
		// cube itself before the default path runs.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
