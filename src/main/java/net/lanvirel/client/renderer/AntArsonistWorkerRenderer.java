/*
 * Draws the arsonist worker ant through GeckoLib and also supplies world-space bone frames and
 * default model bounds to other client code. When the entity is climbing, a per-entity wall pose
 * is eased once per tick and interpolated by partial tick. Both `render` and `geckoRendererBones`
 * sample this pose, so drawn and reported bones lean the same way. The mutable fields
 * (`gpuCapture`, `geckoGlowMask`, and the ground-debug inverse and origin) are set only for the
 * length of one call and restored in `finally`. Nested passes therefore see the right state, and
 * nothing leaks between calls.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.layer.AntArsonistWorkerLayer;
import net.lanvirel.entity.model.AntArsonistWorkerModel;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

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

public class AntArsonistWorkerRenderer extends GeoEntityRenderer<AntArsonistWorkerEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside `actuallyRender` when a GPU mesh was selected; while set,
	 * `renderCubesOfBone` samples bone transforms into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only during `geckoGlowPass`; `renderCube` then drops cubes not visible in this mask, and
	 * bones skip the `CubeGeometrySupport` path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose at `render` entry, non-null only while ground debug drawing is on; with
	 * the origin below it turns bone pivots into world coordinates.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public AntArsonistWorkerRenderer(EntityRendererProvider.Context context) {
		super(context, new AntArsonistWorkerModel());
		this.shadowRadius = 0.5f;
		this.addRenderLayer(new AntArsonistWorkerLayer(this));
	}

	@Override
	public RenderType getRenderType(AntArsonistWorkerEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type; otherwise cutout without culling is
		// used, on the entity's own texture rather than the `texture` argument.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistWorkerEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pre-render pass, so they never draw.
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// This 3.0 factor is repeated in `geckoRendererBones` and `geckoRendererDefaultBounds`;
		// changing it here alone makes reported frames and bounds disagree with the drawn model.
		this.scaleHeight = 3.0f;
		this.scaleWidth = 3.0f;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so layer re-renders on the same
		// stack do not compound it.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistWorkerEntity animatable) {
		// Zero rotation keeps a dying ant from tipping onto its side.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof AntArsonistWorkerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		float visualScale = 3.0f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// Sitting yaw follows the vehicle's body, with the head offset clamped to ±85°; past 50°
		// (2500 = 50²) the body turns by a further 20% of the offset. Example: head 100 and
		// vehicle body 0 give clamped 85 and bodyYaw 15, then 15 + 17 = 32, so netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height minus 0.1.
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0.0f, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limbs stay still when sitting or dead; a baby's swing phase is tripled, and the amount
		// is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			limbAmount = Math.min(1.0f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Counts as moving only when the mean of |vx| and |vz| reaches the threshold and the limbs
		// are actually swinging.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0f >= getMotionAnimThreshold(entity)
				&& limbAmount != 0.0f;
		AnimationState<AntArsonistWorkerEntity> state = new AnimationState<>(
				entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Poses the baked model's bones for this entity, so the walk below reads animated
		// transforms.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0f, 0.01f, 0.0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The whole-model frame is stored under its own key before any bone, and only if all its
		// values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// `selected` limits which subtrees are walked, while `requested` decides which visited
		// bones are recorded.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// 1024 entries, the model frame included, is a hard cap checked before each root and
			// each child.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Applies the bone transforms in GeckoLib's render order (to bone, to pivot, rotate, scale)
	 * and records the frame at the pivot. It moves away from the pivot before visiting children so
	 * they build on this bone's transform. A null `selected` or `requested` means every bone, and
	 * depth above 128 stops the recursion.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone,
			Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Each axis is a transformed unit vector minus the transformed origin, so it
				// carries scale as well as direction. A bone scaled by 2 under the 3× stack scale
				// gives axes of length 6.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f y = m.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f z = m.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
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
			// Popping in `finally` keeps the shared stack balanced even if a bone transform
			// throws.
			stack.popPose();
		}
	}

	/**
	 * Turns body yaw toward the wall, weighted by how far the pose is tilted. Example: wall x = 1,
	 * z = 0 gives tilt 1 and wallYaw = atan2(-1, 0) = -90°, so yaw becomes -90. With x = 0.5 the
	 * yaw moves halfway along the shorter arc.
	 */
	private float ultimateVisualYaw(AntArsonistWorkerEntity entity, float partialTick, float vanillaYaw) {
		float yaw = vanillaYaw;
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1.0f, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (tilt > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.rotLerp(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(AntArsonistWorkerEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick, float nativeScale) {
		// Both `super.render` and `geckoRendererBones` pass through here, so drawn and reported
		// bodies get the same wall-adjusted yaw.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick,
				nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack stack, AntArsonistWorkerEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, int color) {
		// The outer capture is saved and cleared, so a nested call renders normally and the outer
		// state returns afterwards.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// A GPU mesh is tried only on the first pass with a non-null type; opacity comes from
			// the top byte of the ARGB colour.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
						(color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
					color);
			// After `super` has walked every bone into the capture, the mesh is submitted once
			// with the colour unpacked to 0–1 channels. The buffer cast throws unless the caller
			// passed a `BufferSource`.
			if (gpuCapture != null) {
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F,
						(color >>> 24) / 255.0F);
			}
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls back to the parent when Iris entity buffers are not in use, during a glow pass, or
		// when `CubeGeometrySupport` declines the bone.
		if (!AnimatedWorldMesh.usesIrisEntityBuffers() || geckoGlowMask != null
				|| !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// A non-ant entity gets a zeroed three-element array.
		if (!(raw instanceof AntArsonistWorkerEntity entity))
			return new double[3];
		// The same 3× preview and native scale as rendering is applied uniformly to the model's
		// bounds.
		double scale = 3.0 * entity.geckoPreviewScale();
		var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(),
				scale * entity.getScale(), scale * entity.getScale());
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored even if `draw` throws, so glow passes can nest.
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void render(AntArsonistWorkerEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		// Saving and restoring these fields keeps a nested `render` call from leaking debug state
		// into the outer one.
		Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The inverse of the entry pose lets `renderRecursively` express a bone pivot
				// relative to the entity's render origin. The world origin adds the render offset
				// so markers line up with the drawn model.
				geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()),
						Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
			// The wall tilt gets its own push/pop, so the caller's stack is unchanged afterwards.
			stack.pushPose();
			try {
				applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
				super.render(entity, yaw, partial, stack, buffers, light);
			} finally {
				stack.popPose();
			}
		} finally {
			geckoGroundDrawInverse = beforeInverse;
			geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, AntArsonistWorkerEntity entity, GeoBone bone,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial,
			int light, int overlay, int colour) {
		// Debug markers are drawn only on the first pass. The bone transform is rebuilt on a
		// scratch stack from the current pose, and the entry inverse turns it into an entity-local
		// point, which is then offset to world space.
		if (!rerender && geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay,
				colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
			int color) {
		// During a glow pass, cubes hidden by the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			super.renderCube(stack, cube, vertices, light, overlay, color);
	}

	/**
	 * Per-entity wall state, advanced once per tick. `previous` and `current` allow partial-tick
	 * interpolation, while the remembered face and last target give a 3-tick grace period when
	 * contact is briefly lost.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0f, 0.0f, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries for discarded entities be collected; entries are also removed once the
	 * pose has settled upright.
	 */
	private final WeakHashMap<AntArsonistWorkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Returns null when no state exists and the pose is inactive, or once target and current are
	 * both upright. Each new tick, `current` eases 20% toward the target and snaps to it within
	 * 0.002. Example: x going from 0 toward 1 reads 0.2, 0.36, 0.488, and the result interpolates
	 * previous→current by partial tick.
	 */
	private SpiderWallPose sampleSpiderWallPose(AntArsonistWorkerEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}

		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			if (target.x() == 0.0f && target.z() == 0.0f
					&& blend.current.x() == 0.0f && blend.current.z() == 0.0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}

			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX())
							+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}

		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0f, 1.0f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				Mth.lerp(weight, from.x(), to.x()),
				Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()),
				Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Returns upright when the pose has been inactive for more than 3 ticks, the tick count went
	 * backwards, or the entity is dead or riding. Tilt is the fraction of half the box height the
	 * entity could fall: height 1 gives clearance 0.5, and a drop of −0.25 gives tilt 0.5. With no
	 * possible drop, the result is upright.
	 */
	private SpiderWallPose spiderWallTarget(AntArsonistWorkerEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0f, 0.0f, 0.0, 0.0);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L)
			return upright;

		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double clearance = box.getYsize() * 0.5;
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity,
				box.expandTowards(0.0, -clearance, 0.0)), -clearance);
		if (clearance <= 1.0E-6 || down >= -1.0E-6)
			return upright;

		float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		// The synced face wins; otherwise a contact search is made, seeded with the last known
		// face.
		AntArsonistWorkerEntity.SpiderWallContact contact = face == null
				? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Without contact, the last target is reused for up to 3 ticks, rescaled to the
			// current tilt. If the last target had tilt 0.8 and tilt is now 0.4, the weight is
			// 0.5.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick
					&& tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0f, tilt / Math.max(
								Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
			return upright;
		}

		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX(), z = blend.wallFace.getStepZ();
		// Distance from the entity's centre to the box face on the wall side.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// The offset slides the body toward the wall by edge distance plus gap, scaled by tilt so
		// it shrinks as the ant comes upright.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// Translation comes before the rotations, so the offset is in unrotated space. x = 1 rolls
		// 90° about Z, and z = 1 pitches −90° about X.
		stack.translate(wall.offsetX(), 0.0, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90.0f * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0f * wall.z()));
	}

	/**
	 * x and z are tilt along the wall face's X and Z step, each between −1 and 1; the offsets are
	 * in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}
}
