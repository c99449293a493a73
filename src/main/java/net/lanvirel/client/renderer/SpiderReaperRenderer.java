/*
 * Draws the spider reaper GeckoLib entity at a fixed 7.5 model scale and tilts it onto walls it is
 * climbing. It can also route bone geometry into an animated GPU mesh capture instead of emitting
 * vertices. render wraps the parent render with the wall tilt and optional ground-debug state,
 * while actuallyRender installs a per-call capture that renderCubesOfBone feeds. geckoGlowPass
 * narrows which cubes renderCube draws. geckoRendererBones replays the same pose chain on a fresh
 * PoseStack to report world-space bone frames, and geckoRendererDefaultBounds reports scaled model
 * bounds. Per-call fields are saved and restored in finally blocks, and wall blending is kept per
 * entity in a weak map and advanced at most once per entity tick.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderReaperEntity;
import net.lanvirel.entity.layer.SpiderReaperLayer;
import net.lanvirel.entity.model.SpiderReaperModel;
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

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpiderReaperRenderer extends GeoEntityRenderer<SpiderReaperEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call that selected a mesh; while set,
	 * renderCubesOfBone samples bone poses into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only inside geckoGlowPass; while non-null, renderCube drops cubes the mask hides and
	 * renderCubesOfBone skips the CubeGeometrySupport bone path.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at entry to render, present only while ground debug drawing is
	 * enabled; renderRecursively uses it to strip that entry pose from bone matrices.
	 */
	private org.joml.Matrix4f geckoGroundDrawInverse;
	/**
	 * World position matching that inverse: the interpolated entity position plus the render
	 * offset.
	 */
	private net.minecraft.world.phys.Vec3 geckoGroundDrawOrigin;

	public SpiderReaperRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderReaperModel());
		this.shadowRadius = 0f;
		this.addRenderLayer(new SpiderReaperLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderReaperEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource,
			float partialTick) {
		// Invisible entities keep the parent's render type; otherwise cutout with back faces
		// drawn, always using the entity's own texture rather than the passed one.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderReaperEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		// The same 7.5 factor is hard-coded in geckoRendererBones and geckoRendererDefaultBounds
		// so their results line up with what is drawn.
		float width = 7.5f;
		float height = 7.5f;
		this.scaleHeight = height;
		this.scaleWidth = width;
		float preview = animatable.geckoPreviewScale();
		// Applied only on the first pass so re-render passes do not compound the preview scale.
		if (!isReRender && preview != 1f)
			poseStack.scale(preview, preview, preview);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderReaperEntity animatable) {
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Anything other than this entity yields no frames.
		if (!(rawEntity instanceof SpiderReaperEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		// The wall tilt goes first, matching render, which applies it before the parent render.
		applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
		float geoScale = 7.5F * entity.geckoPreviewScale();
		// A non-finite preview scale would poison every frame, so nothing is reported.
		if (!Float.isFinite(geoScale))
			return Map.of();
		poseStack.scale(geoScale, geoScale, geoScale);
		boolean isSitting = entity.isPassenger() && entity.getVehicle() != null;
		float nativeScale = entity.getScale();
		float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		float netHeadYaw = headYaw - bodyRot;
		// Riding yaw: the body yaw stays within 85 degrees of the head and turns a further 20% of
		// the difference past 50 degrees (2500 is 50 squared). Example: head 100, vehicle body 0
		// gives clamped 85, body 15, then 15 + 17 = 32, so the net head yaw is 68.
		if (isSitting && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyRot = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyRot), -85, 85);
			bodyRot = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyRot += clamped * 0.2f;
			netHeadYaw = headYaw - bodyRot;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float eyeOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				poseStack.translate(-direction.getStepX() * eyeOffset, 0.0F, -direction.getStepZ() * eyeOffset);
			}
		}
		poseStack.scale(nativeScale, nativeScale, nativeScale);
		this.applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyRot, partialTick, nativeScale);
		float animSpeed = 0f;
		float animProgress = 0f;
		// Walk animation inputs stay zero while riding or dead; babies advance three times as
		// fast, and speed is capped at 1.
		if (!isSitting && entity.isAlive()) {
			animSpeed = entity.walkAnimation.speed(partialTick);
			animProgress = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				animProgress *= 3f;
			}
			if (animSpeed > 1f) {
				animSpeed = 1f;
			}
		}
		Vec3 motion = entity.getDeltaMovement();
		// Moving means the mean absolute horizontal velocity reaches the threshold and the walk
		// speed is nonzero.
		boolean isMoving = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2f >= getMotionAnimThreshold(entity) && animSpeed != 0;
		AnimationState<SpiderReaperEntity> animationState = new AnimationState<>(entity, animProgress, animSpeed, partialTick, isMoving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(isSitting, entity.isBaby(), -netHeadYaw, -headPitch));
		// Runs the model's animation step for this partial tick so bone transforms are current
		// before they are read.
		this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
		this.getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState, partialTick);
		poseStack.translate(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> frames = new java.util.LinkedHashMap<>();
		// Bone positions from the pose stack are offsets added to this interpolated entity
		// position.
		Vec3 modelOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, modelOrigin);
		// Frames containing NaN or infinite values are dropped rather than reported.
		if (modelFrame.finite()) {
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// requested limits which bones get frames; selected limits which bones are visited at all,
		// so unrelated branches are never transformed.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(),
				requested,
				software.bernie.geckolib.cache.object.GeoBone::getName,
				software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone rootBone : sourceModel.topLevelBones()) {
			// Frame output is capped at 1024 entries.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, rootBone, modelOrigin, frames, 0, requested, selected);
		}
		return java.util.Map.copyOf(frames);
	}

	/**
	 * Depth-first walk that pushes each bone's transform and pops it in finally, so the caller's
	 * stack is unchanged even on early return. A frame's axes are the images of the unit vectors
	 * minus the transformed origin, so they carry rotation and scale: under a uniform scale of 2,
	 * each axis has length 2.
	 */
	private static void geckoRendererWalk(PoseStack poseStack,
			software.bernie.geckolib.cache.object.GeoBone bone,
			Vec3 modelOrigin,
			java.util.Map<String, GeckoRendererBoneFrame> frames,
			int depth,
			java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// Bounds total output and recursion depth against huge or cyclic hierarchies.
		if (frames.size() >= 1024 || depth > 128)
			return;
		// A null selection visits everything; a bone outside it is skipped together with its whole
		// subtree.
		if (selected != null && !selected.contains(bone))
			return;
		poseStack.pushPose();
		try {
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(poseStack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f pose = poseStack.last().pose();
				org.joml.Vector3f origin = pose.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f unitX = pose.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f unitY = pose.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f unitZ = pose.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(modelOrigin.add(origin.x, origin.y, origin.z),
						new Vec3(unitX.x - origin.x, unitX.y - origin.y, unitX.z - origin.z),
						new Vec3(unitY.x - origin.x, unitY.y - origin.y, unitY.z - origin.z),
						new Vec3(unitZ.x - origin.x, unitZ.y - origin.y, unitZ.z - origin.z));
				if (frame.finite()) {
					frames.put(bone.getName(), frame);
				}
			}
			// The pivot offset is undone before the children, which inherit the rest of this
			// bone's transform.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(poseStack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone childBone : bone.getChildBones()) {
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, childBone, modelOrigin, frames, depth + 1, requested, selected);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Turns the visual yaw toward the wall, weighted by the tilt strength (|x| + |z|, capped at
	 * 1). Example: tilt x = 1, z = 0 gives atan2(-1, 0) = -90 degrees at full weight, so the yaw
	 * becomes -90. Calling sampleSpiderWallPose again in the same tick does not advance the blend.
	 */
	private float ultimateVisualYaw(SpiderReaperEntity entity, float partialTick, float bodyYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, bodyYaw);
		SpiderWallPose wallPose = sampleSpiderWallPose(entity, partialTick);
		if (wallPose != null) {
			float strength = Math.min(1.0F, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
			if (strength > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
				yaw = Mth.rotLerp(strength, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderReaperEntity entity, PoseStack stack, float ageInTicks, float rotationYaw, float partialTicks,
			float nativeScale) {
		super.applyRotations(entity, stack, ageInTicks, ultimateVisualYaw(entity, partialTicks, rotationYaw), partialTicks, nativeScale);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, SpiderReaperEntity animatable, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, int colour) {
		// Clears the capture for this call and restores the outer one in finally, so nested
		// renders never feed a capture they did not create.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A mesh is chosen only on the first pass; its alpha comes from the top byte of the
			// ARGB colour.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType,
						texture, bufferSource, (colour >>> 24) / 255f);
				if (mesh != null) {
					// The flag is true only when the render type is the translucent entity type
					// for this texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							renderType == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight,
					packedOverlay, colour);
			// Runs after the parent render has sampled every bone. Channels are unpacked from
			// ARGB, so 0x80FF0000 gives r 1, g 0, b 0 and a 128/255, about 0.50. bufferSource must
			// be a BufferSource or the cast throws.
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 0xff) / 255f, ((colour >> 8) & 0xff) / 255f, (colour & 0xff) / 255f, (colour >>> 24) / 255f);
			}
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer buffer,
			int packedLight, int packedOverlay, int colour) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and outside glow passes, CubeGeometrySupport may draw the whole
		// bone; if it returns false, the parent draws it.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity rawEntity) {
		// Anything other than this entity gets zero bounds.
		if (!(rawEntity instanceof SpiderReaperEntity entity))
			return new double[3];
		double geoScale = 7.5 * entity.geckoPreviewScale();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Uniform scale of 7.5 × preview × native scale; for example, preview 1 and native scale 2
		// give 15 on each axis.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), geoScale * entity.getScale(), geoScale * entity.getScale(),
				geoScale * entity.getScale());
	}

	/**
	 * Restoring the previous mask in finally lets glow passes nest and survive exceptions.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation mask, Runnable pass) {
		net.minecraft.resources.ResourceLocation previousMask = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			pass.run();
		} finally {
			this.geckoGlowMask = previousMask;
		}
	}

	@Override
	public void render(SpiderReaperEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		org.joml.Matrix4f previousGroundInverse = this.geckoGroundDrawInverse;
		net.minecraft.world.phys.Vec3 previousGroundOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Copied before inverting so the live pose matrix is not modified.
				this.geckoGroundDrawInverse = new org.joml.Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new net.minecraft.world.phys.Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()))
								.add(getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			// The tilt sits in its own pushed pose so it never leaks to the caller's stack.
			poseStack.pushPose();
			try {
				applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
				super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			} finally {
				poseStack.popPose();
			}
		} finally {
			this.geckoGroundDrawInverse = previousGroundInverse;
			this.geckoGroundDrawOrigin = previousGroundOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, SpiderReaperEntity animatable, software.bernie.geckolib.cache.object.GeoBone bone,
			net.minecraft.client.renderer.RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the first pass, only while ground debug is active, and only
		// for bones debugDrawMarker names.
		if (!isReRender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// A separate stack seeded with the current pose lets bone transforms be applied
			// without touching the real stack.
			PoseStack boneStack = new PoseStack();
			boneStack.mulPose(poseStack.last().pose());
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(boneStack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(boneStack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(boneStack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(boneStack, bone);
			// Multiplying by the entry inverse leaves only the transforms added since render
			// began, so the pivot comes out relative to geckoGroundDrawOrigin.
			org.joml.Vector3f pivot = new org.joml.Matrix4f(this.geckoGroundDrawInverse).mul(boneStack.last().pose())
					.transformPosition(new org.joml.Vector3f());
			net.minecraft.world.phys.Vec3 marker = this.geckoGroundDrawOrigin.add(pivot.x, pivot.y, pivot.z);
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), marker.x, marker.y, marker.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer buffer,
			int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes the mask hides are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport draws the cube when it returns true; otherwise the parent draws it.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	/**
	 * x and z are tilt weights toward the wall's X and Z steps, each in [-1, 1]; the offsets shift
	 * the model toward the wall face.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity smoothing state. tick starts at MIN_VALUE so the first sample always updates.
	 * lastActiveTick and lastContactTick give three-tick grace periods, and wallFace is passed
	 * back as a hint to the contact search.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
		SpiderWallPose current = this.previous;
	}

	/**
	 * Weak keys let entries for discarded entities be collected; each renderer instance keeps its
	 * own map.
	 */
	private final WeakHashMap<SpiderReaperEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * State is created only once the pose turns active and is removed when both target and current
	 * are exactly upright, which returns null. Each new tick moves current 20% toward the target,
	 * so the remaining gap shrinks by 0.8 per tick: a tilt going from 0 to 1 is within 0.002 after
	 * 28 ticks (0.8^28 ≈ 0.0019). At that point it snaps if the offsets are also close.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderReaperEntity entity, float partialTick) {
		SpiderWallBlend state = this.spiderWallBlends.get(entity);
		if (state == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			state = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, state);
		}
		int tick = entity.tickCount;
		if (state.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, state);
			if (target.x() == 0f && target.z() == 0f && state.current.x() == 0f && state.current.z() == 0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			state.previous = state.current;
			state.current = blendSpiderWall(state.previous, target, 0.20F);
			if (Math.abs(state.current.x() - target.x()) + Math.abs(state.current.z() - target.z()) < 0.002F
					&& Math.abs(state.current.offsetX() - target.offsetX()) + Math.abs(state.current.offsetZ() - target.offsetZ()) < 0.002D)
				state.current = target;
			state.tick = tick;
		}
		// Interpolates between the last two tick poses for smooth motion between ticks.
		return blendSpiderWall(state.previous, state.current, Mth.clamp(partialTick, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose start, SpiderWallPose end, float amount) {
		return new SpiderWallPose(Mth.lerp(amount, start.x(), end.x()), Mth.lerp(amount, start.z(), end.z()),
				Mth.lerp(amount, start.offsetX(), end.offsetX()), Mth.lerp(amount, start.offsetZ(), end.offsetZ()));
	}

	/**
	 * Returns upright unless the pose is active, or was active at most three ticks ago while alive
	 * and not riding. A downward collision probe of half the box height sets cling: standing on
	 * the floor gives 0 (upright), while floor more than half a height below gives 1. Example:
	 * height 4 and floor 1 below give reach 2, movement -1 and cling 0.5.
	 */
	private SpiderWallPose spiderWallTarget(SpiderReaperEntity entity, SpiderWallBlend state) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			state.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < state.lastActiveTick || state.lastActiveTick < tick - 3L)
			return upright;
		net.minecraft.world.phys.AABB scaled = entity.getBoundingBox();
		Level level = entity.level();
		double reach = scaled.getYsize() * 0.5;
		double immediate = net.minecraft.world.phys.shapes.Shapes.collide(net.minecraft.core.Direction.Axis.Y, scaled, level.getBlockCollisions(entity, scaled.expandTowards(0, -reach, 0)), -reach);
		if (reach <= 1E-6 || immediate >= -1E-6)
			return upright;
		float cling = (float) Mth.clamp(-immediate / reach, 0.0d, 1.0d);
		Direction wallFace = entity.syncedSpiderWallFace();
		// The synced face wins; the local contact search runs only without one.
		SpiderReaperEntity.SpiderWallContact contact = wallFace == null ? entity.findSpiderWallContact(state.wallFace) : null;
		if (wallFace == null && contact == null) {
			// Without any wall, the last target is held for up to three ticks after contact,
			// scaled by cling over its weight. Example: last x 0.8 and cling 0.4 give amount 0.5,
			// so x becomes 0.4.
			if (state.lastWallTarget != null && tick >= state.lastContactTick && tick - state.lastContactTick <= 3L) {
				float hold = Math.max(Math.abs(state.lastWallTarget.x()) + Math.abs(state.lastWallTarget.z()), 0.001F);
				return blendSpiderWall(upright, state.lastWallTarget, Math.min(1f, cling / hold));
			}
			return upright;
		}
		state.lastContactTick = tick;
		state.wallFace = wallFace == null ? contact.direction() : wallFace;
		int dx = state.wallFace.getStepX();
		int dz = state.wallFace.getStepZ();
		// Distance from the entity position to the bounding-box face on the wall side, plus the
		// contact gap when the contact was found locally.
		double horizontalOffset = dx > 0 ? scaled.maxX - entity.getX()
				: dx < 0 ? entity.getX() - scaled.minX : dz > 0 ? scaled.maxZ - entity.getZ() : entity.getZ() - scaled.minZ;
		horizontalOffset += contact == null ? 0d : contact.gap();
		// Example: an east face (dx 1), cling 1 and half-width 2 give tilt x 1 and offsetX 2.
		state.lastWallTarget = new SpiderWallPose(dx * cling, dz * cling, dx * horizontalOffset * cling,
				dz * horizontalOffset * cling);
		return state.lastWallTarget;
	}

	/**
	 * Null means no tilt; otherwise the shift comes first, then 90·x degrees about +Z and -90·z
	 * degrees about +X.
	 */
	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wallPose) {
		if (wallPose == null)
			return;
		poseStack.translate(wallPose.offsetX(), 0f, wallPose.offsetZ());
		poseStack.mulPose(Axis.ZP.rotationDegrees(90f * wallPose.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90f * wallPose.z()));
	}
}
