/*
 * Draws the moth shadow clone with GeckoLib and also reports per-bone world frames and default
 * bounds through the two source interfaces. geckoRendererBones rebuilds the model pose off-screen:
 * scale, vanilla-style yaw, sleep offset, rotations and animations, then a depth-first bone walk.
 * During drawing, each bone's cubes go to a GPU mesh capture, a cube-geometry path, a glow-mask
 * filter or the parent. The fields gpuCapture, geckoGlowMask and the two ground-draw fields are
 * set for one call and restored in finally, so nested calls keep their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.MothShadowCloneEntity;
import net.lanvirel.entity.model.MothShadowCloneModel;
import net.lanvirel.procedures.MothShadowCloneEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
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

public class MothShadowCloneRenderer extends GeoEntityRenderer<MothShadowCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass; while non-null, renderCube drops cubes the mask hides and
	 * renderCubesOfBone skips the Iris path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at the start of render, kept only while debug drawing is on, to map bone
	 * poses back to offsets from the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset; debug bone offsets are added to it.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public MothShadowCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new MothShadowCloneModel());
			this.shadowRadius = 2F;
	}

	@Override
	public RenderType getRenderType(MothShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible clones keep the parent's render type; otherwise cutout without culling, using
		// the entity's texture looked up again.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, MothShadowCloneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
						  float partialTick, int packedLight, int packedOverlay, int colour) {

		// Re-hidden every frame so these helper bones are not drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
			Level world = animatable.level();
			float visualScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
				// The parent renderer's scale fields take the world-dependent visual scale.
				this.scaleHeight = visualScale;
				this.scaleWidth = visualScale;
			float previewScale = animatable.geckoPreviewScale();
			// Applied only on the first pass, because a re-render reuses the already scaled stack;
			// a preview scale of 0.5 applied twice would shrink the model to 0.25.
			if (!isReRender && previewScale != 1.0F) {
				poseStack.scale(previewScale, previewScale, previewScale);
			}

		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(MothShadowCloneEntity animatable) {
		// Zero disables the sideways tilt on death.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Entities of any other type yield an empty map.
		if (!(rawEntity instanceof MothShadowCloneEntity entity))
			return Map.of();

		// Bone frames are sampled from the baked model, scaled like the rendered model.
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		Level world = entity.level();
		// Visual scale times preview scale, e.g. 1.5 × 2 = 3; a NaN or infinite product returns no
		// frames rather than poisoned positions.
		float visualScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);

		// Body and head yaw, computed as LivingEntityRenderer does.
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity living) {
			bodyYaw = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
			// As in vanilla, the head may turn at most 85° from the vehicle's body; past 50° (50²
			// = 2500) the body turns an extra 20% toward the head. Example: head 100°, vehicle
			// body 0° gives clamped 85, body 15 + 17 = 32, net head yaw 68.
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2_500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}

		// Offset toward the bed while sleeping.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// Eye height minus 0.1, moved against the bed direction's X and Z steps.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}

		// Entity scale and the renderer's own rotations.
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);

		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero while riding or dead; babies swing three times faster, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1, limbAmount);
		}

		// Build the animation state and run the model's animations for this frame.
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving when the mean absolute horizontal speed reaches the threshold and limbs move,
		// e.g. x 0.02, z 0 gives 0.01.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2) >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<MothShadowCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Yaw and pitch are negated when stored, as GeckoLib's model data expects.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Must run before the walk so bones carry this frame's animated transforms when read.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// Small upward lift of the model.
		stack.translate(0, 0.01f, 0);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; every frame's local position is added to it.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, x), Mth.lerp(partialTick, entity.yOld, y), Mth.lerp(partialTick, entity.zOld, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);

		// Depth-first walk over the selected bone hierarchy.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk treats a null requested or selected set as no filter.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 frames across all roots.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops at the 1024-frame cap, deeper than 128 levels, or on bones outside the selected
		// hierarchy.
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		// Push and pop in try/finally keep the shared stack at the parent's pose even if a
		// transform call throws.
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// The axes are transformed unit vectors minus the bone origin, so they carry
				// rotation and scale; a bone scaled by 2 yields an X axis of length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are placed from the bone's transformed space with the pivot offset undone,
			// as in rendering.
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
	public void actuallyRender(PoseStack stack, MothShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
							   float partial, int light, int overlay, int color) {
		// Saved and restored so a nested render neither sees nor loses the outer capture.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		try {
			// Only on the first pass, with mesh support available and a render type present.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				// Alpha comes from the top byte, e.g. 0x80FFFFFF gives 128/255 ≈ 0.50.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// Runs after super has walked every bone into the capture. Buffers must be a
			// BufferSource for the cast. Colour 0xFF336699 unpacks to 0.2, 0.4, 0.6 and alpha 1.0.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F,
						(color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While capturing, only the bone's pose is sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Outside glow passes the Iris path may draw the whole bone; if it reports false, the
		// parent draws it.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MothShadowCloneEntity entity) {
			Level world = entity.level();
			double scale = MothShadowCloneEntityVisualScaleProcedure.execute(world) * entity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			// Model bounds scaled uniformly by visual scale × preview scale × entity scale.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
		}
		// Other entities get three zeros.
		return new double[3];
	}

	/**
	 * Runs draw with the glow mask set and restores the previous mask afterwards, even on
	 * exception, so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void render(MothShadowCloneEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f previousInverse = geckoGroundDrawInverse;
		Vec3 previousOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inverting, leaving the stack's own matrix untouched.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			super.render(entity, yaw, partial, stack, buffers, light);
		} finally {
			geckoGroundDrawInverse = previousInverse;
			geckoGroundDrawOrigin = previousOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, MothShadowCloneEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender,
								  float partial, int light, int overlay, int colour) {
		// A separate stack repeats the bone transform so the real stack is unchanged. Composing
		// the stored inverse with the bone pose gives the bone's offset from the render entry
		// pose, which is then added to the stored origin.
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
		// In a glow pass, cubes the mask marks invisible are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// The custom geometry path returns true when it drew the cube; otherwise the parent draws
		// it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
