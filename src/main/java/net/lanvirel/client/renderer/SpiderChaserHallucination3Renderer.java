/*
 * Renders this GeckoLib spider entity at a fixed 1.5 scale and also rebuilds its animated pose
 * off-screen to report per-bone world frames and model bounds to other code. Three pieces of
 * per-call state (the GPU mesh capture, the glow mask, and the ground debug matrix and origin) are
 * each set around a call to the superclass and restored in a finally block, so nested or
 * re-entrant calls see their own values. Hooks deeper in the render path (renderCubesOfBone,
 * renderRecursively, renderCube) read that state to choose between sampling, filtering, custom
 * drawing or the default GeckoLib path.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderChaserHallucination3Entity;
import net.lanvirel.entity.layer.SpiderChaserHallucination3Layer;
import net.lanvirel.entity.model.SpiderChaserHallucination3Model;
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

public class SpiderChaserHallucination3Renderer extends GeoEntityRenderer<SpiderChaserHallucination3Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only during actuallyRender; while set, bones are sampled into it instead of being
	 * drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only inside geckoGlowPass; it makes renderCube drop cubes the mask hides and turns
	 * off the Iris bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Set in render only when ground debug drawing is enabled, and read by renderRecursively
	 * together with the origin below.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;
	public SpiderChaserHallucination3Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderChaserHallucination3Model());
		// A radius of zero means no shadow is drawn.
		this.shadowRadius = 0f;
		addRenderLayer(new SpiderChaserHallucination3Layer(this));
	}

	@Override
	public RenderType getRenderType(SpiderChaserHallucination3Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		// Uses the texture from getTextureLocation rather than the texture argument.
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderChaserHallucination3Entity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden on every pre-render, so these helper bones never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		 // These fields must be set before super.preRender, which reads them to scale the pose.
		 float scale = 1.5f;
		 this.scaleHeight = scale;
		 this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview factor is applied only on the first pass, not on re-render passes.
		if (!isReRender && previewScale != 1f) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderChaserHallucination3Entity entityLivingBaseIn) {
		// Zero keeps the body from tipping over on death.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (rawEntity instanceof SpiderChaserHallucination3Entity entity) {
			BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			float visualScale = 1.5f * entity.geckoPreviewScale();
			// A NaN or infinite preview scale would poison every frame, so nothing is returned.
			if (!Float.isFinite(visualScale)) {
				return Map.of();
			}
			stack.scale(visualScale, visualScale, visualScale);

			boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
			float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
			float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
			float netHeadYaw = headYaw - bodyYaw;

			// When riding a living vehicle, the body follows the vehicle's yaw and the head offset
			// is clamped to ±85°. Past 50° (2500 = 50²) the body turns a further 20% of that
			// offset. For example, head 100 and vehicle 0 give clamped 85, so body 15 + 17 = 32
			// and net head yaw 68.
			if (shouldSit && entity.getVehicle()instanceof LivingEntity vehicle) {
				bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
				float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
				bodyYaw = headYaw - clamped;
				if (clamped * clamped > 2500f) {
					bodyYaw += clamped * 0.2f;
				}
				netHeadYaw = headYaw - bodyYaw;
			}

			// A sleeper is shifted against the bed direction by standing eye height minus 0.1.
			if (entity.getPose() == Pose.SLEEPING) {
				Direction bed = entity.getBedOrientation();
				if (bed != null) {
					float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
					stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
				}
			}

			float nativeScale = entity.getScale();
			stack.scale(nativeScale, nativeScale, nativeScale);
			applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

			float limbSwing = 0f;
			float limbAmount = 0f;
			// Limb values stay zero when sitting or dead. Babies swing three times as fast, and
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
			// Counts as moving when the mean of |vx| and |vz| reaches the threshold and the limbs
			// are actually swinging.
			boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
			var state = new AnimationState<SpiderChaserHallucination3Entity>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
			// Extra state data must be added before handleAnimations, which poses the baked
			// model's bones that the walk below then reads.
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
			stack.translate(0, 0.01f, 0);

			Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
			// Bone frames are this interpolated position plus offsets taken from the local pose
			// stack.
			Vec3 origin = new Vec3(
					Mth.lerp(partialTick, entity.xOld, entity.getX()),
					Mth.lerp(partialTick, entity.yOld, entity.getY()),
					Mth.lerp(partialTick, entity.zOld, entity.getZ()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			if (modelFrame.finite()) {
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			}
			// The walk skips any bone absent from the selected set, together with its subtree.
			// Only bones whose names are requested become entries.
			Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
					sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
			for (GeoBone root : sourceModel.topLevelBones()) {
				// Output is capped at 1024 entries, which the walk checks as well.
				if (result.size() >= 1024) {
					break;
				}
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
			return Map.copyOf(result);
		}
		return Map.of();
	}

	/**
	 * Depth-first walk that pushes each bone's transform, records a frame for requested names,
	 * then recurses. It stops at the 1024-entry cap or past depth 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone)) {
			return;
		}
		stack.pushPose();
		try {
			// This is the same transform sequence renderRecursively uses for its diagnostic point,
			// ending with the bone's rotation and scale at its pivot.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Axes are the transformed unit points minus the transformed origin, so they carry
				// rotation and scale but not translation. A bone scaled by 2 gets an x axis of
				// length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with non-finite values are dropped rather than stored.
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children start from the pivot-cancelled frame, as they do in GeckoLib's own
			// recursion.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the stack balanced on the early return above or on an
			// exception.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, SpiderChaserHallucination3Entity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Clears the capture for this call and restores the outer one afterwards, so a nested
		// render cannot sample into it.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// The mesh path runs only on the first pass. Alpha comes from the top byte, so
			// 0x80FFFFFF gives 128/255 ≈ 0.50.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255f);
				if (mesh != null) {
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
				}
			}
			// The superclass walks the bones, and renderCubesOfBone feeds the capture instead of
			// drawing.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// Submitted after the walk, once every bone has been sampled. The red, green and blue
			// channels come from the next three bytes, and the buffer source must be a
			// BufferSource for the cast to succeed.
			if (gpuCapture != null) { gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, ((colour >> 16) & 255) / 255f, ((colour >> 8) & 255) / 255f, (colour & 255) / 255f, (colour >>> 24) / 255f); }
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The Iris bone path is taken only outside a glow pass, since a glow pass needs per-cube
		// filtering in renderCube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour)) {
			return;
		}
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderChaserHallucination3Entity entity) {
			double scale = 1.5 * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Sets the glow mask only while draw runs and restores the previous value, so nested passes
	 * unwind correctly.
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
	public void render(SpiderChaserHallucination3Entity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse of the entity's render pose lets later bone poses be turned back
				// into offsets from this origin. The origin is the interpolated position plus the
				// render offset.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, SpiderChaserHallucination3Entity entity, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Runs only on the first pass, when debug state exists and the bone is marked.
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying the inverse by the bone pose cancels the camera-relative part, leaving
			// the bone's offset from the render origin.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(stack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int light, int overlay, int colour) {
		// During a glow pass, cubes the mask does not show are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means the helper drew the cube itself, so the default path is skipped.
		if (CubeGeometrySupport.render(cube, stack, buffer, light, overlay, colour))
			return;
		super.renderCube(stack, cube, buffer, light, overlay, colour);
	}
}
