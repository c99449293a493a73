/*
 * Draws a GeckoLib spider moth dweller scaled 7.5 times (further scaled by the entity's preview
 * scale), translucent unless invisible, and also rebuilds its posed skeleton off-screen so other
 * code can read each bone's world position and axes. The three per-call fields are set for the
 * length of one call (render, actuallyRender, geckoGlowPass) and restored in a finally block, so
 * nested or re-entrant draws see the outer values. While a GPU mesh capture is active, bone
 * drawing turns into sampling. During a glow pass, cubes are filtered by the glow mask.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.lanvirel.entity.layer.SpiderMothDwellerLayer;
import net.lanvirel.entity.model.SpiderMothDwellerModel;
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

public class SpiderMothDwellerRenderer extends GeoEntityRenderer<SpiderMothDwellerEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when AnimatedWorldMesh selected a mesh;
	 * renderCubesOfBone then samples bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only while geckoGlowPass runs its draw; while non-null, renderCube drops cubes the mask
	 * marks not visible, and renderCubesOfBone skips the Iris bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, used with geckoGroundDrawOrigin to turn a bone
	 * pivot into world coordinates; both are null unless ground debug drawing is enabled for the
	 * entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public SpiderMothDwellerRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMothDwellerModel());
		this.shadowRadius = 3;
		addRenderLayer(new SpiderMothDwellerLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMothDwellerEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise the entity's own texture is
		// drawn translucent, ignoring the texture argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMothDwellerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Hidden again on every preRender, so these bones are never drawn even if an animation
		// unhides them.
		model.getBone("hitbox").ifPresent(bone -> {
			bone.setHidden(true);
		});
		model.getBone("tag_name").ifPresent(bone -> {
			bone.setHidden(true);
		});
		// The 7.5 here must stay equal to the 7.5 used in geckoRendererBones and
		// geckoRendererDefaultBounds, or the reported bone frames and bounds drift from what is
		// drawn.
		this.scaleHeight = 7.5F;
		this.scaleWidth = 7.5F;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass so layer re-renders do not compound the scale; a scale of
		// exactly 1 is skipped.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMothDwellerEntity animatable) {
		// Zero keeps the body from tipping over while the death animation plays.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderMothDwellerEntity entity))
			return Map.of();
		// A fresh PoseStack starts at identity, so the frames come out relative to the
		// interpolated entity position and not to the camera.
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 7.5F * entity.geckoPreviewScale();
		// A non-finite preview scale yields an empty map rather than NaN frames.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null);
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to ±85 degrees; past 50 degrees (2500 = 50²) the body turns a further fifth of
		// the offset. Example: offset 70 gives bodyYaw = head − 70 + 14, so netHeadYaw = 56.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += (clamped * 0.2f);
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Goes through the overridden applyRotations, so the same ultimate visual yaw as on-screen
		// rendering is used.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0, limbAmount = 0;
		// Limb motion is only sampled when not sitting and alive; babies swing three times faster,
		// and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving needs the mean absolute horizontal velocity at or above the threshold and a
		// non-zero limb amount. Example: x 0.1, z −0.05 gives 0.075.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<SpiderMothDwellerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Animation must run before the walk below, because the walk reads the bone transforms
		// this step sets on the baked model.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// Every frame, including the model frame, is raised by 0.01 blocks.
		stack.translate(0, 0.01, 0);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The model frame is stored under MODEL_FRAME only when all its values are finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// The map holds at most 1024 entries; the check is repeated inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The caller receives an immutable copy that keeps no link to the working map.
		return java.util.Map.copyOf(result);
	}

	/**
	 * Each bone applies its transforms in GeckoLib's order and records its frame at the pivot,
	 * then moves away from the pivot before its children inherit the matrix. The finally pop keeps
	 * the stack balanced even when the walk stops early or throws. Recursion stops past depth 128,
	 * at 1024 entries, or at bones outside a non-null selected set.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone; otherwise only the named ones,
			// though unnamed ancestors are still walked for their transforms.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Each axis is a transformed unit point minus the transformed origin, so it
				// carries rotation and scale. With no bone scale and unit preview and native
				// scale, each axis is 7.5 long.
				Vector3f p = m.transformPosition(new Vector3f()), x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0)), z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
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

	private float ultimateVisualYaw(SpiderMothDwellerEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderMothDwellerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick,
			float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderMothDwellerEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			int color) {
		// The previous capture is saved and cleared so a nested call never samples into an outer
		// capture; finally restores it.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A capture is only tried on the first pass with a non-null type. The alpha comes from
			// the top byte of color, e.g. 0x80FFFFFF gives 128/255 ≈ 0.5.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity,
						type, texture, buffers, (color >>> 24) / 255F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// With a capture set, the parent's bone traversal reaches renderCubesOfBone, which
			// samples poses instead of writing vertices.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F, (color & 255) / 255F, (color >>> 24) / 255F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// A captured bone is only sampled; drawing it as well would emit its geometry twice.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris bone path is used outside glow passes only, and falls through to the parent
		// when renderBone returns false.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-sized bounds array.
		if (!(raw instanceof SpiderMothDwellerEntity entity))
			return new double[3];
		double scale = 7.5 * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The same factor, 7.5 times preview scale times native scale, is applied on all three
		// axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
				scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Runs draw with the given glow texture as the active mask, then restores the previous mask
	 * even if draw throws.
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
	public void render(SpiderMothDwellerEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The matrix is copied before inversion so the live pose stack stays unchanged.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				// The origin is the interpolated position plus the render offset, matching where
				// the pose stack places the model.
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
	public void renderRecursively(PoseStack stack, SpiderMothDwellerEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay,
			int colour) {
		// Markers are drawn only on the first pass, only while debug data was set up in render,
		// and only for bone names the entity asks for.
		if (!rerender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			// The bone transforms are replayed on a separate stack seeded with the current pose,
			// so the real stack used for drawing is untouched.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Multiplying by the render-entry inverse removes the camera and view part, leaving
			// the pivot's offset from the render origin.
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(),
					actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// In a glow pass, cubes outside the mask are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// The parent draws the cube only when CubeGeometrySupport does not handle it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
