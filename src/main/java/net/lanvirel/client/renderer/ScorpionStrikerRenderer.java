/*
 * Renders the scorpion striker through GeckoLib and tilts it onto walls, easing the tilt once per
 * tick in a per-entity state kept in a weak map. The same wall tilt, scale, rotation and animation
 * steps are rebuilt on a fresh PoseStack by geckoRendererBones, which walks the bone tree to
 * report each bone's world position and axes. actuallyRender can divert bone cubes into a GPU
 * capture instead of vertices. geckoGlowMask and the ground-debug fields are set around a draw and
 * restored in finally blocks, so nested calls see their own values and earlier ones get theirs
 * back.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.ScorpionStrikerEntity;
import net.lanvirel.entity.model.ScorpionStrikerModel;
import net.lanvirel.procedures.VisualScaleStrikerProcedure;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class ScorpionStrikerRenderer extends GeoEntityRenderer<ScorpionStrikerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	public ScorpionStrikerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpionStrikerModel());
		this.shadowRadius = 0.6F;
	}

	@Override
	public RenderType getRenderType(ScorpionStrikerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise a no-cull cutout type is
		// used for the texture.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpionStrikerEntity animatable, software.bernie.geckolib.cache.object.BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		// These helper bones are hidden on every pre-render so they are never drawn.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The scale is recomputed each frame and handed to the parent through scaleHeight and
		// scaleWidth.
		float scale = (float) VisualScaleStrikerProcedure.execute(animatable);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();
		// Guarded by !isReRender so the preview factor is applied once per draw, not again on a
		// re-render pass.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map.
		if (!(rawEntity instanceof ScorpionStrikerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// A fresh stack starts at identity, so bone positions are relative to the entity and are
		// later offset by the interpolated origin.
		PoseStack stack = new PoseStack();
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		applySpiderWallPose(stack, wall);
		float visualScale = (float) VisualScaleStrikerProcedure.execute(entity) * entity.geckoPreviewScale();
		// A NaN or infinite scale would make every frame non-finite, so nothing is reported.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head-body gap is
		// clamped to ±85°. If the gap exceeds 50° (2500 = 50²) the body turns a further fifth
		// toward the head. Example: head 100, vehicle 0 gives delta 85, bodyYaw 15, then 15 + 17 =
		// 32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clampedDelta = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clampedDelta;
			if (clampedDelta * clampedDelta > 2500.0F)
				bodyYaw += clampedDelta * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			// A sleeping entity is shifted against the bed direction by its standing eye height
			// minus 0.1.
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0D, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		// Goes through the override below, so the wall-facing yaw is blended in here too.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero while sitting or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Counts as moving only when the mean horizontal speed reaches the motion threshold and
		// the limb amount is nonzero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		software.bernie.geckolib.animation.AnimationState<ScorpionStrikerEntity> state = new software.bernie.geckolib.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated in the model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Running the animations here updates the bone rotations and positions the walk below
		// reads for this partial tick.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		// A 0.01 lift is applied before the frames are read.
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The model frame is stored only when all its values are finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// When this set is non-null, the walk skips any bone outside it along with its children.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries across all roots and depths.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returned as an unmodifiable map.
		return java.util.Map.copyOf(result);
	}

	/**
	 * Depth-first walk that stops past depth 128 or at 1024 entries. The push and pop are in
	 * try/finally so the caller's stack is restored even if a step throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			// Same four steps as a bone draw, so the reported frame matches where the bone is
			// rendered.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null request set means every visited bone is recorded.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Axes are images of the unit points minus the origin, so they keep the bone's
				// scale: a bone scaled by 2 gives axes of length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Leaves the pivot before descending, so children start from the bone's transform as
			// in rendering.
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

	private float ultimateVisualYaw(ScorpionStrikerEntity entity, float partialTick, float vanillaYaw) {
		// The entity's sampled yaw is turned toward the wall, weighted by tilt capped at 1. For a
		// wall pose x = 1, z = 0, the tilt is 1 and wallYaw is atan2(-1, 0) = -90°, so the yaw
		// becomes -90. A second sample in the same tick only interpolates and does not ease again.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (tilt > 1.0E-3F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.rotLerp(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(ScorpionStrikerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, ScorpionStrikerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved and restored in finally, so a nested call cannot leave its
		// capture in place.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A mesh is only tried on the first pass with a non-null render type.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				// The alpha comes from the top byte of the ARGB colour: 0x80FFFFFF gives 128/255,
				// about 0.502.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, this.getTextureLocation(entity), buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == net.minecraft.client.renderer.RenderType.entityTranslucent(this.getTextureLocation(entity)));
			}
			// The parent walks the bones here, and renderCubesOfBone feeds each one into the
			// capture.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// The capture is submitted once, after all bones, with the colour unpacked into red,
			// green, blue and alpha in 0 to 1.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While a capture is active, the bone is only sampled and produces no vertices.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris path is skipped during a glow pass; if CubeGeometrySupport returns false, the
		// parent draws the bone.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get zero bounds.
		if (!(raw instanceof ScorpionStrikerEntity entity))
			return new double[] { 0, 0, 0 };
		double scale = VisualScaleStrikerProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The model bounds are scaled uniformly by the procedure scale times the preview and
		// native scales.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * Set only inside geckoGlowPass; renderCube skips cubes that GlowMaskSupport reports as not
	 * visible for it.
	 */
	private ResourceLocation geckoGlowMask;
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	/**
	 * Runs draw with the mask set and restores the previous mask even if draw throws, so passes
	 * can nest.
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
	public void render(ScorpionStrikerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Inverting the entry pose lets bone positions be mapped back into entity-relative
				// space. The origin is the interpolated position plus the render offset.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			stack.pushPose();
			try {
				// The wall pose is pushed and popped, so the tilt never leaks into the caller's
				// stack.
				applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
				super.render(entity, yaw, partial, stack, buffers, light);
			} finally {
				stack.popPose();
			}
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, ScorpionStrikerEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are computed only on the first pass, while debug data is set and for bones that
		// debugDrawMarker selects.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			// Inverse entry pose times bone pose gives the bone origin relative to the entity,
			// which is then added to the world origin.
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertexConsumer, int light, int overlay, int colour) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport may draw the cube itself; otherwise the parent draws it.
		if (CubeGeometrySupport.render(cube, stack, vertexConsumer, light, overlay, colour))
			return;
		super.renderCube(stack, cube, vertexConsumer, light, overlay, colour);
	}

/**
 * Ticks that a lost active flag or lost wall contact still keep the tilt alive.
 */
private static final int SPIDER_CONTACT_GRACE_TICKS = 3;

/**
 * x and z are tilt fractions in -1..1 along the wall face's step; x = 1 is a 90° roll about Z. The
 * offsets translate toward the wall.
 */
private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
}

/**
 * tick starts at MIN_VALUE so the first sample always updates; previous and current both start
 * upright.
 */
private static final class SpiderWallBlend {
	int tick = Integer.MIN_VALUE;
	Direction wallFace;
	long lastActiveTick = Long.MIN_VALUE;
	long lastContactTick = Long.MIN_VALUE;
	SpiderWallPose lastWallTarget;
	SpiderWallPose previous = new SpiderWallPose(0, 0, 0, 0);
	SpiderWallPose current = previous;
}

/**
 * Weak keys let entities that are no longer referenced drop their blend state.
 */
private final java.util.WeakHashMap<ScorpionStrikerEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

// Eases the wall tilt once per tick and interpolates between the last two tick values.
private SpiderWallPose sampleSpiderWallPose(ScorpionStrikerEntity entity, float partial) {
	SpiderWallBlend blend = this.spiderWallBlends.get(entity);
	// No state is created until the entity first reports an active wall pose.
	if (blend == null) {
		if (!entity.isSpiderWallPoseActive())
			return null;
		blend = new SpiderWallBlend();
		this.spiderWallBlends.put(entity, blend);
	}
	int tick = entity.tickCount;
	if (blend.tick != tick) {
		SpiderWallPose target = spiderWallTarget(entity, blend);
		// Once both target and current are upright, the state is dropped and null means no tilt.
		if (target.x() == 0 && target.z() == 0 && blend.current.x() == 0 && blend.current.z() == 0) {
			this.spiderWallBlends.remove(entity);
			return null;
		}
		blend.previous = blend.current;
		// Each tick eases 20% toward the target (x: 0, 0.2, 0.36, ...) and snaps to it when within
		// 0.002.
		blend.current = blendSpiderWall(blend.previous, target, 0.2F);
		if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F && Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
			blend.current = target;
		blend.tick = tick;
	}
	// Between ticks, previous and current are interpolated by the clamped partial tick.
	return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0, 1));
}

private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
	return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()), Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
}

// Tilt grows with how far the entity could drop below its box; it leans toward the wall it is touching.
private SpiderWallPose spiderWallTarget(ScorpionStrikerEntity entity, SpiderWallBlend blend) {
	SpiderWallPose upright = new SpiderWallPose(0, 0, 0, 0);
	long tick = entity.tickCount;
	// While inactive, the entity stays tilted only if it is alive, not a passenger, and within 3
	// ticks after its last active tick.
	if (entity.isSpiderWallPoseActive())
		blend.lastActiveTick = tick;
	else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - SPIDER_CONTACT_GRACE_TICKS)
		return upright;
	net.minecraft.world.phys.AABB box = entity.getBoundingBox();
	net.minecraft.world.level.Level level = entity.level();
	// The box is probed downward by half its height; down is the allowed move, 0 when blocked.
	// Height 1 with a 0.25 drop gives a tilt of 0.25 / 0.5 = 0.5.
	double clearance = box.getYsize() * 0.5D;
	double down = net.minecraft.world.phys.shapes.Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)), -clearance);
	if (clearance <= 1.0E-6D || down >= -1.0E-6D)
		return upright;
	float tilt = (float) Mth.clamp(-down / clearance, 0.0D, 1.0D);
	Direction face = entity.syncedSpiderWallFace();
	// A synced face is preferred; otherwise a contact search is seeded with the last known face.
	ScorpionStrikerEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
	if (face == null && contact == null) {
		// Within the grace period the last target is rescaled to the current tilt: a last x of 0.8
		// with tilt 0.4 gives weight 0.5, so x is 0.4.
		if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= SPIDER_CONTACT_GRACE_TICKS)
			return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 1.0E-3F)));
		return upright;
	}
	blend.lastContactTick = tick;
	blend.wallFace = face == null ? contact.direction() : face;
	int x = blend.wallFace.getStepX();
	int z = blend.wallFace.getStepZ();
	// edge is the distance from the entity centre to the box side facing the wall; the contact gap
	// is added, then both are scaled by tilt.
	double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
	double distance = edge + (contact == null ? 0.0D : contact.gap());
	blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
	return blend.lastWallTarget;
}

private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
	if (wall == null)
		return;
	// Translation comes first, then the roll about Z for x and the pitch about X for -z.
	stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
	stack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(90.0F * wall.x()));
	stack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90.0F * wall.z()));
}
}
