/*
 * Draws the spider recluse through GeckoLib, scaling it by a visual-scale procedure and tilting it
 * toward a wall it climbs, using a smoothed wall pose kept per entity and advanced at most once
 * per tick. The same transform chain is replayed on a fresh PoseStack by geckoRendererBones to
 * report world-space frames for bones, and geckoRendererDefaultBounds reports the scaled model
 * box. Bone geometry can go to a GPU mesh capture instead of the vertex buffer. gpuCapture,
 * geckoGlowMask and the ground-debug fields are set only for the length of one call and restored
 * in finally, so nested calls each see their own value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.lanvirel.entity.layer.SpiderRecluseLayer;
import net.lanvirel.entity.model.SpiderRecluseModel;
import net.lanvirel.procedures.SpiderRecluseEntityVisualScaleProcedure;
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

/**
 * The two implemented source interfaces are served by geckoRendererBones and
 * geckoRendererDefaultBounds, which compute bone frames and bounds outside a normal draw.
 */
public class SpiderRecluseRenderer extends GeoEntityRenderer<SpiderRecluseEntity> implements GeckoRendererBoneSource,
		GeckoRendererBoundsSource {

	/**
	 * A shadow radius of zero removes the entity shadow; the added layer is drawn on top of the
	 * base model.
	 */
	public SpiderRecluseRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderRecluseModel());
		this.shadowRadius = 0.0f;
		addRenderLayer(new SpiderRecluseLayer(this));
	}

	/**
	 * Invisible entities keep GeckoLib's default type; otherwise a cutout type without backface
	 * culling discards transparent texels and draws both sides of each face.
	 */
	@Override
	public RenderType getRenderType(SpiderRecluseEntity animatable, ResourceLocation texture,
			net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	/**
	 * The helper bones named hitbox and tag_name are hidden before every draw so they never show.
	 * The procedure's scale goes into both scaleHeight and scaleWidth, which super.preRender
	 * applies. The preview scale is skipped on re-render passes, so it is multiplied into the pose
	 * at most once per call chain.
	 */
	@Override
	public void preRender(PoseStack poseStack, SpiderRecluseEntity animatable, BakedGeoModel model,
			net.minecraft.client.renderer.MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
		float s = (float) SpiderRecluseEntityVisualScaleProcedure.execute(animatable);
		this.scaleHeight = s;
		float previewScale = animatable.geckoPreviewScale();
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		this.scaleWidth = s;
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, colour);
	}

	/**
	 * Zero disables the sideways death tilt, so a dying spider keeps its pose.
	 */
	@Override
	protected float getDeathMaxRotation(SpiderRecluseEntity animatable) {
		return 0;
	}

	/**
	 * Returns an empty map for other entity types or a non-finite scale. Otherwise it builds the
	 * same transforms render applies (wall pose, visual scale, sleeping offset, entity scale,
	 * rotations, animation) and collects a frame for the model and for each selected bone.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderRecluseEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack matrixStack = new PoseStack();
		GeckoRendererBoneFrame rendererFrame;
		// The wall pose comes first, matching render, where it is pushed before super.render adds
		// the rest.
		applySpiderWallPose(matrixStack, sampleSpiderWallPose(entity, partialTick));
		double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
		double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
		double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
		float visualScale = (float) SpiderRecluseEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) return Map.of();
		matrixStack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float lerpBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float lerpHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = lerpHeadRot - lerpBodyRot;
		// When riding a living vehicle, body yaw follows the vehicle and head yaw is clamped to 85
		// degrees either side; past 50 degrees (2500 is 50 squared) the body turns an extra fifth.
		// Example: head 100, vehicle body 0 gives clamp 85, body 15, then 15 + 17 = 32, so
		// netHeadYaw is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingEntity) {
			lerpBodyRot = Mth.rotLerp(partialTick, livingEntity.yBodyRotO, livingEntity.yBodyRot);
			float clampedHeadYaw = Mth.clamp(Mth.wrapDegrees(lerpHeadRot - lerpBodyRot), -85, 85);
			lerpBodyRot = lerpHeadRot - clampedHeadYaw;
			if (clampedHeadYaw * clampedHeadYaw > 2500f)
				lerpBodyRot += clampedHeadYaw * 0.2f;
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}
		float limbSwing = 0;
		float limbSwingAmount = 0;
		float ageInTicks = (entity.tickCount + partialTick);
		float headRotationAngleX = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Pose pose = entity.getPose();
		if (pose == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				// A sleeping entity is shifted against its bed direction by eye height minus 0.1.
				float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				matrixStack.translate(-direction.getStepX() * eyePosOffset, 0, -direction.getStepZ() * eyePosOffset);
			}
		}
		float f = entity.getScale();
		matrixStack.scale(f, f, f);
		this.applyRotations(entity, matrixStack, ageInTicks, lerpBodyRot, partialTick, f);
		// Limb swing is read only while standing free and alive; babies swing three times as fast
		// and the swing amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) {
				limbSwing *= 3f;
			}
			if (limbSwingAmount > 1f) {
				limbSwingAmount = 1f;
			}
		}
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of the absolute x and z velocity reaches the motion threshold and
		// the limb swing amount is non-zero.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity)
				&& limbSwingAmount != 0;
		AnimationState<SpiderRecluseEntity> animationState = new AnimationState(entity, limbSwing, limbSwingAmount,
				partialTick, moving);
		long instanceId = getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headRotationAngleX));
		// The extra state data and handleAnimations pose the baked model's bones for this
		// instance, so the walk below reads animated transforms.
		this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		this.getGeoModel().handleAnimations(entity, instanceId, animationState, partialTick);
		matrixStack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		Vec3 modelOrigin = new Vec3(x, y, z);
		// The model frame is stored under MODEL_FRAME only if all of its values are finite.
		rendererFrame = GeckoRendererSources.modelFrame(matrixStack, modelOrigin);
		if (rendererFrame.finite()) {
			frames.put(GeckoRendererSources.MODEL_FRAME, rendererFrame);
		}

		// selectedHierarchy narrows the walk to the bones the entity asks for; the loop stops once
		// 1024 frames exist.
		Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selectedBones = GeckoRendererSources
				.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (frames.size() >= 1024) break;
			geckoRendererWalk(matrixStack, root, modelOrigin, frames, 0, requestedBones, selectedBones);
		}
		return Map.copyOf(frames);
	}

	/**
	 * Depth-first walk capped at 1024 entries and depth 128; a null selected set walks every bone
	 * and a null requested set records every bone. Each bone pushes the pose, applies GeckoLib's
	 * bone transforms in render order and records the transformed origin and the three unit axes
	 * as offsets from it, so they carry rotation and scale. Example: origin (0.5, 1, 0) with
	 * modelOrigin (10, 64, -3) gives (10.5, 65, -3). popPose sits in finally so the stack stays
	 * balanced if a transform throws.
	 */
	private static void geckoRendererWalk(PoseStack matrixStack, GeoBone bone, Vec3 modelOrigin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128) {
			return;
		}
		if (selected != null && !selected.contains(bone)) {
			return;
		}

		matrixStack.pushPose();
		try {
			RenderUtil.translateMatrixToBone(matrixStack, bone);
			RenderUtil.translateToPivotPoint(matrixStack, bone);
			RenderUtil.rotateMatrixAroundBone(matrixStack, bone);
			RenderUtil.scaleMatrixForBone(matrixStack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f pose = matrixStack.last().pose();
				Vector3f originV = pose.transformPosition(new Vector3f());
				Vector3f xEnd = pose.transformPosition(new Vector3f(1, 0, 0));
				Vector3f yEnd = pose.transformPosition(new Vector3f(0, 1, 0));
				Vector3f zEnd = pose.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						modelOrigin.add(originV.x(), originV.y(), originV.z()),
						new Vec3(xEnd.x() - originV.x(), xEnd.y() - originV.y(), xEnd.z() - originV.z()),
						new Vec3(yEnd.x() - originV.x(), yEnd.y() - originV.y(), yEnd.z() - originV.z()),
						new Vec3(zEnd.x() - originV.x(), zEnd.y() - originV.y(), zEnd.z() - originV.z()));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Moving back off the pivot before the children run leaves them starting from the
			// bone's position, as in GeckoLib's own recursion.
			RenderUtil.translateAwayFromPivotPoint(matrixStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				geckoRendererWalk(matrixStack, child, modelOrigin, result, depth + 1, requested, selected);
			}
		} finally {
			matrixStack.popPose();
		}
	}

	/**
	 * While the awc flag is set the vanilla yaw is kept. Otherwise yaw turns toward the wall by
	 * the tilt strength: x = 1, z = 0 gives activeWall 1 and wallYaw atan2(-1, 0) = -90, so yaw
	 * becomes -90; x = 0.5 lands halfway along the shortest arc. A second sample in the same tick
	 * does not advance the blend.
	 */
	private float ultimateVisualYaw(SpiderRecluseEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive()) {
			return vanillaYaw;
		}
		float yaw = vanillaYaw;
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float activeWall = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (activeWall > 0.001F) {
				// Turn toward the wall direction in proportion to the current tilt.
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.rotLerp(activeWall, yaw, wallYaw);
			}
		}
		return yaw;
	}

	/**
	 * Both render and geckoRendererBones go through this override, so the wall yaw matches in
	 * drawn and reported poses.
	 */
	@Override
	protected void applyRotations(SpiderRecluseEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
			float partialTick, float nativeScale) {
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw),
				partialTick, nativeScale);
	}

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only while geckoGlowPass runs its layer; renderCube and renderCubesOfBone test it.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	/**
	 * Clears and later restores the outer capture, so nested renders never sample into a parent's
	 * mesh. A capture is tried only on a first pass with a render type. Alpha is the top byte of
	 * the ARGB colour: 0x80FFFFFF gives 128/255, about 0.502. The translucent flag is set when the
	 * type equals entityTranslucent for this texture. After super.actuallyRender has sampled every
	 * bone, submit draws the mesh with the split RGBA channels; the cast requires the buffer
	 * source to be a MultiBufferSource.BufferSource.
	 */
	@Override
	public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, SpiderRecluseEntity animatable,
			software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.RenderType renderType,
			net.minecraft.client.renderer.MultiBufferSource bufferSource, com.mojang.blaze3d.vertex.VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		AnimatedWorldMesh.Capture outerCapture = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				net.minecraft.resources.ResourceLocation tex = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh wholeMesh = AnimatedWorldMesh.select(model, animatable, renderType,
						tex, bufferSource, (colour >>> 24) / 255F);
				if (wholeMesh != null) {
					gpuCapture = new AnimatedWorldMesh.Capture(wholeMesh,
							renderType == net.minecraft.client.renderer.RenderType.entityTranslucent(tex));
				}
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, colour);
			if (gpuCapture != null) {
				gpuCapture.submit(renderType,
						(net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource, packedLight,
						packedOverlay, ((colour >> 16) & 0xFF) / 255F, ((colour >> 8) & 0xFF) / 255F,
						(colour & 0xFF) / 255F, (colour >>> 24) / 255F);
			}
		} finally {
			gpuCapture = outerCapture;
		}
	}

	/**
	 * With a capture, only the bone pose is sampled. On the entity-buffer path outside a glow
	 * pass, CubeGeometrySupport.renderBone may draw the whole bone and return true; otherwise
	 * GeckoLib's cube loop runs.
	 */
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (AnimatedWorldMesh.usesIrisEntityBuffers()) {
			boolean glowPass = geckoGlowMask != null;
			if (!glowPass && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour)) {
				return;
			}
		}
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	/**
	 * The model box is scaled on all three axes by visual scale times preview scale times entity
	 * scale, e.g. 1.5 and 2 give 3. Other entity types get a zero-filled array of three.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderRecluseEntity rawEntity) {
			SpiderRecluseEntity entity = rawEntity;
			double s = SpiderRecluseEntityVisualScaleProcedure.execute(entity) * rawEntity.geckoPreviewScale();
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(rawEntity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					s * entity.getScale(), s * entity.getScale(), s * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Sets the mask only while drawLayer runs and restores the previous one even if it throws, so
	 * nested passes unwind in order.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation mask, Runnable drawLayer) {
		net.minecraft.resources.ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			drawLayer.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	/**
	 * x and z are tilt fractions from -1 to 1 per horizontal axis; offsetX and offsetZ move the
	 * model toward the wall in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Per-entity smoothing state: tick is the last tick the blend advanced, wallFace is the last
	 * contact face given as a hint to the next search, the two tick stamps drive the three-tick
	 * grace periods, and previous and current are the poses interpolated within a tick.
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
	 * Weak keys let an entry go once its entity has no other strong reference.
	 */
	private final WeakHashMap<SpiderRecluseEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Without an entry and with the wall pose inactive, null is returned and no state is made.
	 * Once per tick, current moves a fifth of the way to the target: 0, 0.2, 0.36, 0.488 toward 1.
	 * It snaps once within 0.002, which lets it reach exactly upright so the entry can be removed
	 * rather than trail forever. The result is previous blended to current by the clamped
	 * partialTick.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderRecluseEntity entity, float partialTick) {
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive()) return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			if (target.x() == 0.0F && target.z() == 0.0F
					&& blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX())
							+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D) {
				blend.current = target;
			}
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float alpha) {
		return new SpiderWallPose(
				Mth.lerp(alpha, from.x(), to.x()),
				Mth.lerp(alpha, from.z(), to.z()),
				Mth.lerp(alpha, from.offsetX(), to.offsetX()),
				Mth.lerp(alpha, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * An inactive pose is held for up to three ticks after it was last active; a tick below
	 * lastActiveTick, death or riding ends it at once.
	 */
	private SpiderWallPose spiderWallTarget(SpiderRecluseEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger()
				|| tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			return upright;
		}

		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double physicalHalf = box.getYsize() * 0.5D;
		// Probes half the box height downward; physicalFloor is the negative distance the box
		// could fall, and a value near zero means standing on ground, which keeps the spider
		// upright.
		double physicalFloor = Shapes.collide(
				Direction.Axis.Y,
				box,
				level.getBlockCollisions(entity, box.expandTowards(0.0D, -physicalHalf, 0.0D)),
				-physicalHalf);
		if (physicalHalf <= 1.0E-6D || physicalFloor >= -1.0E-6D) return upright;

		// Tilt grows with height above the floor: half 0.45 with ground 0.3 below gives 0.667, and
		// no floor within reach gives 1.
		float activeFloor = (float) Mth.clamp(-physicalFloor / physicalHalf, 0.0D, 1.0D);
		Direction syncedFace = entity.syncedSpiderWallFace();
		// A synced face wins; otherwise the entity searches, using the last face as a hint.
		SpiderRecluseEntity.SpiderWallContact contact = syncedFace == null
				? entity.findSpiderWallContact(blend.wallFace)
				: null;
		if (syncedFace == null && contact == null) {
			// With no contact, the last target is reused for up to three ticks after the last
			// contact, scaled to the current height: magnitude 0.8 and activeFloor 0.4 give alpha
			// 0.5, halving it.
			if (blend.lastWallTarget != null
					&& tick >= blend.lastContactTick
					&& tick - blend.lastContactTick <= 3L) {
				float magnitude = Math.max(Math.abs(blend.lastWallTarget.x())
						+ Math.abs(blend.lastWallTarget.z()), 0.001F);
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, activeFloor / magnitude));
			}
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = syncedFace != null ? syncedFace : contact.direction();

		int faceX = blend.wallFace.getStepX();
		int faceZ = blend.wallFace.getStepZ();
		// Distance from the entity's centre to the box side facing the wall, plus the contact gap
		// when found by search. Example: east face, maxX minus x = 0.7, gap 0.05, activeFloor 1
		// gives offsetX 0.75 and x tilt 1.
		double physicalContact = faceX > 0
				? box.maxX - entity.getX()
				: faceX < 0
						? entity.getX() - box.minX
						: faceZ > 0
								? box.maxZ - entity.getZ()
								: entity.getZ() - box.minZ;
		double target = physicalContact + (contact == null ? 0.0D : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(faceX * activeFloor, faceZ * activeFloor,
				faceX * target * activeFloor, faceZ * target * activeFloor);
		return blend.lastWallTarget;
	}

	/**
	 * Null leaves the stack untouched; otherwise it shifts by the offsets, then x = 1 turns 90
	 * degrees about Z and z = 1 turns -90 about X.
	 */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null) return;
		stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
		// Tilt the model toward the wall face on each horizontal axis.
		stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}

	/**
	 * When ground debug is on, stores the inverse of the entry pose and the interpolated world
	 * origin plus render offset; both are restored after. Push and pop keep the wall pose off the
	 * caller's stack.
	 */
	@Override
	public void render(SpiderRecluseEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		Matrix4f outerInverse = geckoGroundDrawInverse;
		Vec3 outerOrigin = geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				geckoGroundDrawOrigin = new Vec3(
						Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ()))
						.add(getRenderOffset(entity, partialTick));
			} else {
				geckoGroundDrawInverse = null;
				geckoGroundDrawOrigin = null;
			}

			poseStack.pushPose();
			try {
				applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
				super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			} finally {
				poseStack.popPose();
			}
		} finally {
			geckoGroundDrawInverse = outerInverse;
			geckoGroundDrawOrigin = outerOrigin;
		}
	}

	/**
	 * Only render sets these; renderRecursively uses them to map a bone's pose back to world
	 * space.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	/**
	 * For a debug-marked bone on a first pass, the bone transforms are replayed on a copy of the
	 * current pose. Multiplying by the entry inverse leaves its position relative to the render
	 * origin, which is then added to the world origin. The real stack is left for
	 * super.renderRecursively.
	 */
	@Override
	public void renderRecursively(PoseStack poseStack, SpiderRecluseEntity entity, GeoBone bone, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		if (!isReRender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack markerPose = new PoseStack();
			markerPose.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(markerPose, bone);
			RenderUtil.translateToPivotPoint(markerPose, bone);
			RenderUtil.rotateMatrixAroundBone(markerPose, bone);
			RenderUtil.scaleMatrixForBone(markerPose, bone);
			Vector3f localPos = new Matrix4f(geckoGroundDrawInverse).mul(markerPose.last().pose())
					.transformPosition(new Vector3f());
			Vec3 worldPos = geckoGroundDrawOrigin.add(localPos.x(), localPos.y(), localPos.z());
			AnimationGroundSupport.debugDraw(entity, bone.getName(), worldPos.x, worldPos.y, worldPos.z, partialTick);
		}
		super.renderRecursively(poseStack, entity, bone, renderType, bufferSource, buffer, isReRender, partialTick,
				packedLight, packedOverlay, colour);
	}

	/**
	 * In a glow pass, cubes the mask marks hidden are skipped; CubeGeometrySupport.render returns
	 * true when it drew the cube itself, else GeckoLib draws it.
	 */
	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}
}
