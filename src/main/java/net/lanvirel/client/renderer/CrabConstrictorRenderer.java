/*
 * Renders the crab constrictor through GeckoLib at a fixed 12.5 scale, and also gives other code
 * per-bone world-space frames and default model bounds. geckoRendererBones repeats the renderer's
 * posing steps on a fresh PoseStack without drawing, runs the animations, then walks the bone tree
 * and turns each bone's matrix into an origin plus three axis vectors. While drawing,
 * actuallyRender may send bone cubes into a GPU mesh capture instead of the vertex buffer,
 * geckoGlowPass limits cubes to a glow mask, and render keeps an inverse pose so renderRecursively
 * can place debug ground markers. The capture, glow mask and ground-draw fields live only for one
 * call; each entry point saves and restores them in a finally block, so nested renders keep their
 * own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.CrabConstrictorEntity;
import net.lanvirel.entity.layer.CrabConstrictorLayer;
import net.lanvirel.entity.model.CrabConstrictorModel;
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
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class CrabConstrictorRenderer extends GeoEntityRenderer<CrabConstrictorEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender; while set, renderCubesOfBone samples bone poses into it
	 * instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * Non-null only during geckoGlowPass; renderCube then drops cubes that are not visible for
	 * this mask, and renderCubesOfBone skips the Iris bone path.
	 */
	private ResourceLocation geckoGlowMask;

	/**
	 * Inverse of the pose at render entry, set only when ground debug drawing is enabled; it maps
	 * bone matrices back into entity-relative space.
	 */
	private Matrix4f geckoGroundDrawInverse;

	private Vec3 geckoGroundDrawOrigin;

	public CrabConstrictorRenderer(EntityRendererProvider.Context context) {
		super(context, new CrabConstrictorModel());
		this.shadowRadius = 4f;
		addRenderLayer(new CrabConstrictorLayer(this));
	}

	@Override
	public RenderType getRenderType(CrabConstrictorEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		return animatable.isInvisible()
			? super.getRenderType(animatable, texture, bufferSource, partialTick)
			: RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CrabConstrictorEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 12.5 factor is repeated in geckoRendererBones and geckoRendererDefaultBounds,
		// so sampled frames and bounds match what is drawn.
		final float scale = 12.5F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Re-render passes skip this, so the preview scale is applied only on the first pass.
		if (!isReRender && previewScale != 1F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/**
	 * A zero angle turns off the sideways tip-over rotation while dying.
	 */
	@Override
	protected float getDeathMaxRotation(CrabConstrictorEntity animatable) {
		return 0F;
	}

	@Override
		public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
			// Returns an empty map for other entity types or for a non-finite scale, so callers
			// never get NaN frames.
			if (!(rawEntity instanceof CrabConstrictorEntity entity))
				return Map.of();
			BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			float visualScale = 12.5F * entity.geckoPreviewScale();
			if (!Float.isFinite(visualScale))
				return Map.of();
			stack.scale(visualScale, visualScale, visualScale);
			boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
			float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
			float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
			float netHeadYaw = headYaw - bodyYaw;
			// When riding a living vehicle, body yaw follows the vehicle and the head is kept
			// within 85 degrees of it; past 50 degrees (2500 is 50 squared) the body turns toward
			// the head by a fifth of the offset. Example: head 0, vehicle -80 gives clamped 80,
			// body -80+16 = -64, net head yaw 64.
			if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
				bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
				float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
				bodyYaw = headYaw - clamped;
				if (clamped * clamped > 2500F)
					bodyYaw += clamped * 0.2F;
				netHeadYaw = headYaw - bodyYaw;
			}
			if (entity.getPose() == Pose.SLEEPING) {
				Direction bed = entity.getBedOrientation();
				if (bed != null) {
					float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
					// A sleeping entity is shifted against the bed direction by its standing eye
					// height minus 0.1.
					stack.translate(-bed.getStepX() * offset, 0F, -bed.getStepZ() * offset);
				}
			}
			float nativeScale = entity.getScale();
			stack.scale(nativeScale, nativeScale, nativeScale);
			// Goes through this class's applyRotations override, so the body yaw is swapped for
			// the entity's visual yaw just as in real rendering.
			applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
			float limbSwing = 0F;
			float limbAmount = 0F;
			// Limbs animate only when alive and not seated; babies swing three times as fast, and
			// the swing amount is capped at 1.
			if (!shouldSit && entity.isAlive()) {
				limbAmount = entity.walkAnimation.speed(partialTick);
				limbSwing = entity.walkAnimation.position(partialTick);
				if (entity.isBaby())
					limbSwing *= 3F;
				limbAmount = Math.min(1F, limbAmount);
			}
			float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
			Vec3 velocity = entity.getDeltaMovement();
			// Counts as moving when the mean of |vx| and |vz| reaches the motion threshold and the
			// limb amount is non-zero.
			boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<CrabConstrictorEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			// Animations are evaluated here so the bone transforms read below match this partial
			// tick.
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
			stack.translate(0F, 0.01F, 0F);
			Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
			// Bone positions are computed relative to the entity, then added to its interpolated
			// position.
			Vec3 origin = new Vec3(
					Mth.lerp(partialTick, entity.xOld, entity.getX()),
					Mth.lerp(partialTick, entity.yOld, entity.getY()),
					Mth.lerp(partialTick, entity.zOld, entity.getZ()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			if (modelFrame.finite())
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			// requested limits which bones are recorded and selected limits which bones are
			// visited; the walk stops at 1024 entries.
			Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			Set<software.bernie.geckolib.cache.object.GeoBone> selected =
					GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
			for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
			return Map.copyOf(result);
		}

		/**
		 * Stops at 1024 entries, at depth 128, or at a bone outside a non-null selected set. Push
		 * and pop in try/finally keep the shared stack balanced even if a bone transform throws.
		 */
		private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin,
				Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
				Set<?> selected) {
			if (result.size() >= 1024
					|| depth > 128
					|| selected != null && !selected.contains(bone))
				return;
			stack.pushPose();
			try {
				// Same order of bone transforms that GeckoLib uses when drawing, so frames line up
				// with the visible model.
				software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
				software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
				software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
				software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
				if (requested == null || requested.contains(bone.getName())) {
					Matrix4f m = stack.last().pose();
					// Origin is the image of (0,0,0); each axis is the image of a unit vector
					// minus that origin, so it carries rotation and scale. Example: a scale of
					// 12.5 plus a translation gives an x axis of (12.5,0,0).
					Vector3f p = m.transformPosition(new Vector3f());
					Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
					Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
					Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
					GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
							origin.add(p.x, p.y, p.z),
							new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
							new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
							new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
					if (frame.finite())
						result.put(bone.getName(), frame);
				}
				// Undoes the pivot offset before the children, matching render order, so children
				// start from the bone's own frame.
				software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
				for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
					if (result.size() >= 1024)
						break;
					geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
				}
			} finally {
				stack.popPose();
			}
		}

	private float ultimateVisualYaw(CrabConstrictorEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

		@Override
		protected void applyRotations(CrabConstrictorEntity entity, PoseStack stack, float age, float bodyYaw,
				float partialTick, float nativeScale) {
			// Only the body yaw is changed; age, partial tick and scale pass through to GeckoLib
			// unchanged.
			super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
		}

		@Override
		public void actuallyRender(PoseStack stack, CrabConstrictorEntity entity, BakedGeoModel model,
				RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
				float partial, int light, int overlay, int color) {
			// Saves and clears the outer capture, so a nested render cannot sample into it.
			AnimatedWorldMesh.Capture previous = gpuCapture;
			gpuCapture = null;
			try {
				// A mesh is picked only on the first pass, when GPU meshes are available and a
				// render type exists; alpha comes from the top byte of the colour.
				if (!reRender && AnimatedWorldMesh.available() && type != null) {
					ResourceLocation texture = getTextureLocation(entity);
					AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
							(color >>> 24) / 255F);
					if (mesh != null)
						gpuCapture = new AnimatedWorldMesh.Capture(mesh,
								type == RenderType.entityTranslucent(texture));
				}
				super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
				// By now super has sent every bone through renderCubesOfBone into the capture; the
				// ARGB colour is unpacked here, e.g. 0x80FF4020 gives r 1.0, g about 0.25, b about
				// 0.13, a about 0.5.
				if (gpuCapture != null)
					gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
							(color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F,
							(color >>> 24) / 255F);
			} finally {
				gpuCapture = previous;
			}
		}

		@Override
		public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone,
				VertexConsumer vertices, int light, int overlay, int color) {
			// With an active capture, the bone's pose is recorded and no vertices are written.
			if (gpuCapture != null) {
				gpuCapture.sample(bone, stack);
				return;
			}
			// The Iris path is used only outside a glow pass and only when CubeGeometrySupport
			// reports that it drew the bone.
			if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
					&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
				return;
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
		}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zeros; otherwise all three axes use 12.5 times the preview
		// scale times the entity's own scale.
		if (!(raw instanceof CrabConstrictorEntity entity))
			return new double[3];
		final double scale = 12.5D * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Sets the mask just for the draw callback and then restores the earlier value, so glow passes
	 * can nest.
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
	public void render(CrabConstrictorEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			// When debug drawing is off, the fields are cleared, so a nested render never reuses
			// another entity's values.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ()))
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
	public void renderRecursively(PoseStack stack, CrabConstrictorEntity entity,
			software.bernie.geckolib.cache.object.GeoBone bone, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Only on the first pass, and only for bones the debug support marks for this entity.
		if (!rerender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Rebuilds the bone pose on a copy stack; multiplying by the entry inverse removes the
			// camera transform, leaving the bone position relative to the entity, to which the
			// origin adds the world position.
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube,
			VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes outside the mask are skipped; otherwise CubeGeometrySupport
		// may draw the cube, and GeckoLib's default is the fallback.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
