/*
 * Draws a GeckoLib spider larva at a fixed 0.6 scale and also rebuilds its animated bone poses
 * off-screen, so other code can read world-space bone frames and default bounds.
 * geckoRendererBones repeats the render path's scaling, sleeping offset, rotations and animation
 * pass on a fresh PoseStack. It then walks the bone tree and records each bone's pivot position
 * and axis vectors. During drawing, actuallyRender may install a GPU capture; while it is set,
 * renderCubesOfBone samples bone transforms instead of emitting vertices. The capture, glow mask
 * and debug-ground fields hold per-call state; each is set for one call and restored in a finally
 * block, so nested draws see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.lanvirel.entity.layer.SpiderLarvaeTinyLayer;
import net.lanvirel.entity.model.SpiderLarvaeTinyModel;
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

public class SpiderLarvaeTinyRenderer extends GeoEntityRenderer<SpiderLarvaeTinyEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only while actuallyRender runs with a selected mesh. While it is set, renderCubesOfBone
	 * samples bones into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass. While set, renderCube drops cubes not visible for this
	 * texture, and renderCubesOfBone skips the whole-bone CubeGeometrySupport path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at render entry, paired with the interpolated world origin below.
	 * Together they turn a posed bone matrix back into a world point for debug markers; both are
	 * null when debug drawing is off.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public SpiderLarvaeTinyRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderLarvaeTinyModel());
		// A zero radius disables the entity's ground shadow.
		this.shadowRadius = 0f;
		this.addRenderLayer(new SpiderLarvaeTinyLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderLarvaeTinyEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass choice; otherwise the current texture is drawn as
		// cutout without backface culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderLarvaeTinyEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Hides the helper bones "hitbox" and "tag_name" so their cubes are not drawn.
		if (model.getBone("hitbox").isPresent())
			model.getBone("hitbox").get().setHidden(true);
		if (model.getBone("tag_name").isPresent())
			model.getBone("tag_name").get().setHidden(true);
		// This 0.6 factor is repeated in geckoRendererBones and geckoRendererDefaultBounds; all
		// three must change together, or the reported frames and bounds will drift from what is
		// drawn.
		float scale = 0.6F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scale is applied only on the primary pass, so re-render passes drawn on the same
		// stack are not scaled a second time.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields no frames.
		if (!(rawEntity instanceof SpiderLarvaeTinyEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// The combined scale is checked before use; a NaN or infinite preview scale returns an
		// empty map instead of non-finite frames.
		float visualScale = 0.6F * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head's offset is
		// clamped to ±85°. Past 50° (clamped² > 2500), the body turns a further 20% toward the
		// head. Example: head 100, vehicle body 30 gives clamped 70 and 4900 > 2500. The body
		// becomes 30 + 14 = 44, so netHeadYaw is 56.
		if (shouldSit && (entity.getVehicle() instanceof LivingEntity vehicle)) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping entity is shifted along its bed direction by standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0d, -bed.getStepZ() * offset);
			}
		}

		// Native scale is applied after the visual scale and is also passed to applyRotations.
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0;
		float limbAmount = 0;
		// Limb animation is used only when the entity is alive and not sitting. A baby's swing is
		// tripled and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| velocity reaches the threshold and limbAmount is
		// nonzero. Example: vx 0.03 and vz -0.01 give 0.02.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity))
				&& limbAmount != 0;

		// These data tickets feed addAdditionalStateData and then handleAnimations, which pose the
		// bones of the baked model for this partialTick.
		AnimationState<SpiderLarvaeTinyEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick,
				moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw,
				-headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// Adds a 0.01 upward offset to the frames computed from this point on.
		stack.translate(0d, 0.01f, 0d);

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are built relative to the interpolated entity position, which turns stack-local
		// points into world coordinates.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// Only requested bones are recorded, and the walk descends only into the selected
		// hierarchy. The total stays near 1024 entries.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Stops at 1024 entries, at a depth beyond 128, or at a bone outside a non-null selection. A
	 * null selection or a null request set admits every bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| (selected != null && !selected.contains(bone)))
			return;
		// pushPose is paired with popPose in finally, so the stack stays balanced even when the
		// child loop returns early.
		stack.pushPose();
		try {
			// These four transforms run in GeckoLib's bone order. The frame is read before
			// translateAwayFromPivotPoint, so its position is the bone's pivot.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Each axis is a transformed unit point minus the transformed origin, so scale is
				// kept. With only the 0.6 visual scale applied, x is (0.6, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Non-finite frames are skipped rather than stored.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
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

	@Override
	public void actuallyRender(PoseStack stack, SpiderLarvaeTinyEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			int color) {
		// The outer capture is cleared so a nested call does not sample into it, and it is
		// restored afterwards.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A capture is tried only on the primary pass. Alpha comes from the top byte of the
			// ARGB colour.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
						(color >>> 24) / 255f);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// After super has walked the bones, the capture is submitted with colour split into
			// channels. Example: 0xFF804020 gives r 128/255, g 64/255, b 32/255 and a 1.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f,
						(color >>> 24) / 255f);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			int color) {
		// With a capture active, bone transforms are sampled and no vertices are written.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// Under Iris entity buffers outside a glow pass, the whole-bone path is tried first. A
		// false result falls through to GeckoLib.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero size.
		if (!(raw instanceof SpiderLarvaeTinyEntity entity))
			return new double[3];
		// Model bounds are scaled on each axis by 0.6 × preview scale × native scale, matching
		// geckoRendererBones.
		double scale = 0.6 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
				scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Installs the mask only for the duration of draw. The previous value is restored even if draw
	 * throws, so glow passes can nest.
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
	public void render(SpiderLarvaeTinyEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied first because invert changes the matrix in place.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, SpiderLarvaeTinyEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay,
			int colour) {
		// Markers are drawn only on the primary pass and for bones accepted by debugDrawMarker. A
		// separate stack repeats the bone transforms so the real stack is untouched. Multiplying
		// by the stored inverse gives the pivot relative to the render origin, which is then added
		// to the world origin.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
			int color) {
		// During a glow pass, hidden cubes are dropped. CubeGeometrySupport handles a cube when it
		// returns true; otherwise GeckoLib draws it.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
