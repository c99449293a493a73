/*
 * Draws the stalker entity through GeckoLib and can also rebuild its animated pose without
 * drawing, to report each bone's world position and axes and the model's default bounds. Each
 * render call keeps its temporary state in fields. render sets the ground-debug matrix and origin,
 * actuallyRender sets the mesh capture, and geckoGlowPass sets the glow mask. Each of these saves
 * the old value and restores it in a finally block, so nested calls leave the outer state
 * unchanged. renderRecursively, renderCubesOfBone and renderCube read these fields to decide
 * whether to draw a debug marker, sample bones instead of emitting vertices, or skip cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.InvisibleStalkerEntity;
import net.lanvirel.entity.model.InvisibleStalkerModel;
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

public class InvisibleStalkerRenderer extends GeoEntityRenderer<InvisibleStalkerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only during a first (non-rerender) actuallyRender pass for which AnimatedWorldMesh
	 * chose a mesh. While it is set, renderCubesOfBone samples bones instead of drawing them.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Texture set by geckoGlowPass while its draw runs. When it is non-null, renderCube skips
	 * cubes that GlowMaskSupport reports as not visible, and the Iris bone path is not used.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, set only when ground debug drawing is on for the
	 * entity. renderRecursively uses it to turn bone matrices back into entity-relative offsets.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated world position of the entity plus its render offset; it is set and cleared
	 * together with geckoGroundDrawInverse.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public InvisibleStalkerRenderer(EntityRendererProvider.Context context) {
		super(context, new InvisibleStalkerModel());
		// A radius of zero turns off the vanilla ground shadow.
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(InvisibleStalkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default render type; visible ones use a cutout without culling.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, InvisibleStalkerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hides the helper bones named hitbox and tag_name on every frame; ifPresent does nothing
		// for a model that lacks them.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// This 1.5 factor also appears in geckoRendererBones and geckoRendererDefaultBounds, so
		// all three must change together or reported frames will not match what is drawn.
		this.scaleHeight = 1.5f;
		this.scaleWidth = 1.5f;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, and a scale of exactly 1 skips the
		// call.
		if (!isReRender && previewScale != 1.0f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}




	/**
	 * Repeats GeckoLib's entity pose setup on a fresh stack with nothing drawn. It returns an
	 * empty map for other entity types or when the combined scale is NaN or infinite.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof InvisibleStalkerEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		final float visualScale = 1.5f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;

		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// Example: head yaw 100 on a vehicle with body yaw 0 wraps to 100, clamps to 85, and
			// gives body yaw 15. Since 85² = 7225 is above 2500 (|clamped| > 50), the body yaw
			// becomes 15 + 17 = 32 and the net head yaw is 68.
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2_500)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}

		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height minus 0.1.
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}

		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0;
		float limbAmount = 0;
		// Limb values stay at zero while riding or dead, so walk animations get no input. For
		// babies the swing is tripled, and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3;
			limbAmount = Math.min(1.0f, limbAmount);
		}

		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| velocity meets the threshold and the limbs have
		// some amount. For example, velocity (0.1, 0.05) gives 0.075.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<InvisibleStalkerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));

		// Extra state data has to be added before handleAnimations, because the animation
		// controllers read it. handleAnimations then poses the baked bones that the walk below
		// reads.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0, 0.01f, 0);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// Every frame is an offset on this interpolated origin, and a frame is stored only if all
		// its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The selected set limits which subtrees are walked. The requested names decide which
		// bones get stored.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries, and this cap is checked here and at each
			// recursion level.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);

	}

	/**
	 * Stops at depth 128 or at the cap, and skips bones outside the selected set (null means all
	 * bones). It applies bone transforms in GeckoLib's render order, and push/pop gives each
	 * sibling only its parent's transform.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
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
				// Each axis is the image of a unit vector minus the image of the origin. The axes
				// therefore include bone scale and are not normalised: with scale 1.5, each axis
				// has length 1.5.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Moves away from the pivot before visiting the children, as GeckoLib's recursion
			// does, so children build on the parent's transform without its pivot offset.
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

	@Override
	public void actuallyRender(PoseStack stack, InvisibleStalkerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The earlier capture is saved and cleared, so nested or rerender calls cannot sample into
		// it. The finally block puts it back even if rendering throws.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// The alpha comes from the top byte of the colour: 0x80FF0000 gives 128/255 ≈
				// 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
						(color >>> 24) / 255f);
				if (mesh != null) {
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null) {
				// The super call has already fed every bone into the capture, which is then drawn
				// once. The cast requires buffers to be a BufferSource. Example: 0xFF336699 gives
				// r 0.2, g 0.4, b 0.6, a 1.
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay,
						((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
						(color & 0xFF) / 255f, (color >>> 24) / 255f);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Only used without a glow mask. If CubeGeometrySupport returns false, drawing falls back
		// to GeckoLib's per-cube path.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero array of length 3. Otherwise the model bounds are scaled
		// evenly by 1.5 × preview scale × entity scale: for example, preview 1 and scale 2 give 3.
		if (!(raw instanceof InvisibleStalkerEntity entity))
			return new double[3];
		double scale = 1.5D * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask only lasts while draw runs; the earlier mask comes back even if draw throws, so
	 * nested passes restore the outer one.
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
	public void render(InvisibleStalkerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose at entry is inverted here, so bone matrices deeper in the render can be
				// mapped back to offsets from the entity's render origin.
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
	public void renderRecursively(PoseStack stack, InvisibleStalkerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Runs only on the first pass, with debug data captured, for bones whose marker is
		// requested. It copies the current matrix, applies this bone's transform, and removes the
		// entry pose to get the bone pivot in world space.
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
		// Glow masking comes first. If CubeGeometrySupport returns true, it has drawn the cube, so
		// GeckoLib's default cube rendering is skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

}
