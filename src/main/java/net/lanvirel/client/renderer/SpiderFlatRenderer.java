/*
 * Draws a flat spider entity through GeckoLib and adds a tilted wall-climbing pose, per-bone
 * world-space frame sampling, an optional captured GPU mesh path, glow-mask cube filtering and
 * ground debug markers. render pushes the pose stack, applies the eased wall pose and hands off to
 * GeckoLib, which calls back into actuallyRender, renderRecursively, renderCubesOfBone and
 * renderCube. Those callbacks read instance fields (gpuCapture, geckoGlowMask, the ground debug
 * matrix and origin) that the enclosing call sets and restores in finally blocks, so nested or
 * failing draws get their earlier values back. Wall easing state is kept per entity in a weak map
 * and advances at most once per entity tick. geckoRendererBones rebuilds the same transform chain
 * outside a draw to report bone frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.lanvirel.entity.SpiderFlatEntity;
import net.lanvirel.entity.layer.SpiderFlatLayer;
import net.lanvirel.entity.model.SpiderFlatModel;
import net.lanvirel.procedures.ResizeFlatProcedure;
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

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class SpiderFlatRenderer extends GeoEntityRenderer<SpiderFlatEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * feeds bones to it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the length of geckoGlowPass; when non-null, renderCube drops cubes
	 * GlowMaskSupport reports as not visible, and the CubeGeometrySupport bone path is skipped.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, set only when ground debug drawing is on;
	 * renderRecursively multiplies it by bone matrices to get bone positions relative to that
	 * entry pose.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, to which those relative positions are
	 * added.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public SpiderFlatRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderFlatModel());
		this.shadowRadius = 0F;
		addRenderLayer(new SpiderFlatLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderFlatEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default type; otherwise a cutout type without face
		// culling draws back faces too.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderFlatEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The procedure's result feeds GeckoLib's scaleHeight and scaleWidth, which
		// super.preRender applies.
		float scaleValue = (float) ResizeFlatProcedure.execute(animatable);
		this.scaleHeight = scaleValue;
		this.scaleWidth = scaleValue;
		float previewScale = animatable.geckoPreviewScale();
		// Preview scaling is applied only on the first pass and not again on re-render passes that
		// draw with the same stack.
		if (!isReRender && previewScale != 1F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/**
	 * Computes world-space bone frames without drawing by replaying the render transforms in
	 * order: wall pose, resize times preview scale, riding yaw, sleeping offset, native scale,
	 * GeckoLib rotations, then a fresh animation pass. Returns an empty map for other entity types
	 * or a non-finite scale; the result is an immutable copy capped at 1024 entries.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderFlatEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		float scaleValue = (float) ResizeFlatProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(scaleValue))
			return Map.of();
		stack.scale(scaleValue, scaleValue, scaleValue);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle the head offset is clamped to ±85 degrees, and past 50
		// degrees (2500 is 50 squared) the body turns a further 20% of it; e.g. head 100, vehicle
		// body 0 gives clamped 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb motion is sampled only when alive and not sitting; babies swing three times as fast
		// and the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches GeckoLib's motion threshold while the
		// limbs are actually moving.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F) >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		software.bernie.geckolib.animation.AnimationState<SpiderFlatEntity> state = new software.bernie.geckolib.animation.AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		// Animation is applied to the baked bones here, so the walk below reads this frame's
		// animated rotations.
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		// The whole-model frame is stored first, and only when all its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// When selected is non-null the walk skips bones outside it; requested limits which
		// visited bones are recorded.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Applies GeckoLib's four per-bone transforms and records a frame whose position is origin
	 * plus the transformed zero point and whose axes are the transformed unit vectors minus that
	 * point, so a bone scaled by 2 gets axes of length 2. Stops past depth 128 or at 1024 entries;
	 * push and pop in try/finally keep the shared stack balanced on early return or exception.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		stack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is removed before recursing so children start from the bone's own
			// placement rather than its pivot.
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

	/**
	 * Returns the vanilla yaw while AWC is active; otherwise it turns the entity's sampled yaw
	 * toward the wall by the tilt fraction. For wall x = 1, z = 0 the tilt is 1 and atan2(-1, 0)
	 * gives -90 degrees, fully applied; x = 0.5 goes halfway. Repeated calls within one tick do
	 * not advance the wall easing.
	 */
	private float ultimateVisualYaw(SpiderFlatEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive())
			return vanillaYaw;
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (tilt > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.rotLerp(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderFlatEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
	}

	/**
	 * On a first pass with the mesh backend available, selects a mesh with alpha taken from the
	 * top byte of color and marks it translucent when the type is the translucent type for this
	 * texture. GeckoLib's render then routes bones into the capture, which is submitted with
	 * unpacked ARGB (0xFF8040C0 gives a 1, r 128/255, g 64/255, b 192/255); buffers must then be a
	 * BufferSource.
	 */
	@Override
	public void actuallyRender(PoseStack stack, SpiderFlatEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, int color) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			gpuCapture = previous;
		}
	}

	/**
	 * Order matters: capture sampling wins, then the Iris-buffer cube geometry path when no glow
	 * mask is set and it reports the bone handled, then GeckoLib's default.
	 */
	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	/**
	 * Other entity types get three zeros; otherwise the model bounds are scaled uniformly by
	 * resize, preview and native scale multiplied together.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof SpiderFlatEntity entity))
			return new double[3];
		double scale = ResizeFlatProcedure.execute(entity) * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask is restored even if draw throws, so nested passes each see their own texture.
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

	/**
	 * The debug inverse is taken before the wall pose is pushed, so markers include the wall tilt.
	 * The push and pop keep the wall transform from leaking into the caller's stack.
	 */
	@Override
	public void render(SpiderFlatEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		org.joml.Matrix4f beforeInverse = geckoGroundDrawInverse;
		Vec3 beforeOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new org.joml.Matrix4f(stack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partial));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}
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

	/**
	 * For marker bones, replays the bone transforms on a separate stack so the real one is
	 * untouched, converts the result to world space and draws the marker; re-render passes are
	 * skipped so each marker draws once per frame.
	 */
	@Override
	public void renderRecursively(PoseStack stack, SpiderFlatEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light,
			int overlay, int colour) {
		if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new org.joml.Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// Glow filtering runs before custom geometry so masked cubes never reach either path.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}

	/**
	 * x and z are signed tilt fractions along the wall face's X and Z steps, from -1 to 1; the
	 * offsets are the horizontal translation toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * previous and current are the poses at the last two advanced ticks, interpolated by partial
	 * tick; the last active and contact ticks allow a three-tick grace period.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries go with their entities; entries are also removed once the pose settles
	 * upright.
	 */
	private final java.util.WeakHashMap<SpiderFlatEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

	/**
	 * Returns null when no blend exists and the pose is inactive, or once target and current are
	 * both exactly upright, which also drops the entry. E.g. from 0 toward target 1, current is
	 * 0.2 after one tick and 0.36 after two, and partial 0.5 between them gives 0.28.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderFlatEntity entity, float partial) {
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Ease 20% toward the target once per entity tick.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// Snapping within 0.002 lets the exact-zero check above be met instead of easing
			// toward zero indefinitely.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float t) {
		return new SpiderWallPose(Mth.lerp(t, from.x(), to.x()), Mth.lerp(t, from.z(), to.z()), Mth.lerp(t, from.offsetX(), to.offsetX()), Mth.lerp(t, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Stays upright unless the pose is active, or was active within the last three ticks for a
	 * living entity that is not a passenger. Tilt is how far the box can drop within half its
	 * height: with height 0.5, clearance 0.25 and a possible drop of 0.1, tilt is 0.4. A box that
	 * cannot move down stays upright.
	 */
	private SpiderWallPose spiderWallTarget(SpiderFlatEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			return upright;
		}
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double clearance = box.getYsize() * 0.5D;
		double down = net.minecraft.world.phys.shapes.Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		float tilt = (float) Mth.clamp(-down / clearance, 0.0D, 1.0D);
		Direction face = entity.syncedSpiderWallFace();
		SpiderFlatEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// With no face found, the last target is reused for up to three ticks, rescaled so |x|
			// + |z| matches the current tilt, capped at 1.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity centre to the box side facing the wall; for an east face it is
		// maxX minus X.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0D : contact.gap());
		// Rotation and offset both scale with tilt, so the model swings toward the wall as it
		// tips.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * Translates toward the wall, then rolls about Z by 90·x and pitches about X by -90·z degrees,
	 * so a full tilt of 1 gives a 90 degree turn; null leaves the stack unchanged.
	 */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}
}
