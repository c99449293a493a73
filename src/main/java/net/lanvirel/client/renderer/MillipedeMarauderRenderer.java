/*
 * Draws the millipede marauder through GeckoLib at a fixed 1.7 scale, and gives other client code
 * its bone frames and model bounds. geckoRendererBones rebuilds the render transform with no frame
 * being drawn: scale, seated and sleeping adjustments, rotations and animation state. It then
 * walks the bones into world-space frames. actuallyRender may open a GPU mesh capture, and while
 * one is open renderCubesOfBone samples bone poses instead of emitting vertices. The capture is
 * submitted after the super call. render and geckoGlowPass set per-call fields (ground debug
 * matrix and origin, glow mask) and restore them in finally blocks, so nested calls each see their
 * own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.MillipedeMarauderEntity;
import net.lanvirel.entity.model.MillipedeMarauderModel;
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

public class MillipedeMarauderRenderer extends GeoEntityRenderer<MillipedeMarauderEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;

	public MillipedeMarauderRenderer(EntityRendererProvider.Context context) {
		super(context, new MillipedeMarauderModel());
		// A zero radius means no ground shadow is drawn for this entity.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(MillipedeMarauderEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default type; otherwise a cutout type without
		// back-face culling is built from the entity's texture.
		if(animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, MillipedeMarauderEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
						  int packedLight, int packedOverlay, int colour) {
		// Both helper bones are hidden on every pass, so they are never drawn as geometry.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 1.7 appears in geckoRendererBones and geckoRendererDefaultBounds; change all
		// three together or reported frames and bounds drift from the drawn model.
		float scale = 1.7f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so a re-render pass does not
		// multiply it a second time.
		if(!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map.
		if (!(rawEntity instanceof MillipedeMarauderEntity entity)) return Map.of();
		var sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1.7f * entity.geckoPreviewScale();
		// A NaN or infinite preview scale would poison every frame, so nothing is reported.
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85°. Past 50° (2500 = 50²) the body is nudged by 20% of the offset. Example:
		// head 100, vehicle 0 gives clamped 85, body 15 + 17 = 32 and net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
			bodyYaw = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			// A sleeping entity is shifted against its bed direction by standing eye height minus
			// 0.1.
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// This runs through the override below, so frames use the same visual yaw as the drawn
		// model.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limb motion counts only when not seated and alive. Babies swing three times faster and
		// the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches the threshold and there is some limb
		// amount. Example: vx 0.03, vz -0.01 gives 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		AnimationState<MillipedeMarauderEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Poses the baked bones that the walk below reads, so it must run before any frame is
		// taken.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01f, 0);
		var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		// The stack holds offsets relative to this interpolated position, and each frame adds it
		// back.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Non-finite frames are dropped rather than stored.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in the selected hierarchy are visited, and only requested names are stored.
		var selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The result is capped at 1024 entries, checked here and inside the walk.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The returned map is unmodifiable, and Map.copyOf does not keep insertion order.
		return Map.copyOf(result);
	}

	// Records world-space frames for the requested bones, visiting only the selected hierarchy
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Also stops at depth 128. A null selected set visits every bone and a null requested set
		// stores every bone.
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone))) return;
		stack.pushPose();
		try {
			// Same transform order as GeckoLib's bone rendering, so the frame matches the drawn
			// bone.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Origin and unit axes are transformed, and each axis is stored as a difference
				// from the origin. The axes therefore carry both rotation and bone scale.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				var frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x-p.x, x.y-p.y, x.z-p.z), new Vec3(y.x-p.x, y.y-p.y, y.z-p.z), new Vec3(z.x-p.x, z.y-p.y, z.z-p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, which apply their own pivots.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the shared stack balanced, including on the early return
			// inside the loop.
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(MillipedeMarauderEntity entity, float partialTick, float vanillaYaw) {
		// The body yaw is replaced by whatever the entity samples from the vanilla yaw.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(MillipedeMarauderEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, MillipedeMarauderEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved and cleared so this call starts fresh; the finally block
		// restores it for any enclosing call.
		var previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				var texture = getTextureLocation(entity);
				// Alpha is the top colour byte; 0x80FFFFFF gives 128/255 ≈ 0.502.
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f);
				// The capture is flagged translucent only when the type equals the
				// entity-translucent type for this texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			AnimatedWorldMesh.Capture captured = gpuCapture;
			// Submission waits until super has visited every bone. The buffers are cast to
			// BufferSource and the RGB and alpha bytes are unpacked to 0–1 floats.
			if (captured != null) captured.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While capturing for the GPU mesh, only the bone pose is sampled instead of emitting vertices
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// With Iris entity buffers and no glow pass, CubeGeometrySupport may draw the whole bone;
		// a true result skips GeckoLib's cube loop.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero size.
		if (!(raw instanceof MillipedeMarauderEntity entity)) return new double[3];
		double scale = 1.7 * entity.geckoPreviewScale();
		var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// All three axes use the same scale: 1.7 × preview scale × native scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask is set only while draw runs and then restored, so nested glow passes unwind
	 * correctly.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	/**
	 * Both fields are non-null only inside a render call with ground debug drawing enabled.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	@Override
	public void render(MillipedeMarauderEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		var beforeInverse = geckoGroundDrawInverse;
		var beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the entry pose lets a bone matrix be expressed relative to the
				// entity's render origin.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				// The origin is the interpolated position plus the renderer's offset.
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ())
				).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, MillipedeMarauderEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are drawn only on the first pass, and only for bones the debug support asks for.
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// Resolve the bone's world position relative to the entity's render origin
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// The inverse entry pose times the bone pose cancels the outer transform, leaving the
			// bone's offset from the render origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes the mask reports as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// A true result means CubeGeometrySupport drew the cube itself.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
