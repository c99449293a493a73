/*
 * Draws the entity through GeckoLib's GeoEntityRenderer: it chooses a translucent or cutout render
 * type from the alpha of the body tint, scales the model by a procedure-supplied factor and a
 * preview scale, and multiplies GeckoLib's render colour by that tint. It also rebuilds the
 * animated pose off-screen to report world-space bone frames and model bounds through the two
 * source interfaces. Three kinds of per-pass state (a mesh capture, a glow mask, and a
 * ground-debug inverse and origin) are set by actuallyRender, geckoGlowPass and render. They are
 * read by the nested renderCubesOfBone, renderCube and renderRecursively calls, and restored in
 * finally blocks so outer passes keep their values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorT3Entity;
import net.lanvirel.entity.model.TormentorT3Model;
import net.lanvirel.procedures.TinyTormentorProcedure;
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
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public class TormentorT3Renderer extends GeoEntityRenderer<TormentorT3Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender, when a mesh was selected; while it is set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of geckoGlowPass; while set, renderCube drops cubes that
	 * GlowMaskSupport reports as not visible, and renderCubesOfBone skips the CubeGeometrySupport
	 * bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry; it is kept only when ground debug drawing is
	 * enabled for the entity and null otherwise.
	 */
	private Matrix4f geckoGroundDrawInverse;
	/**
	 * Interpolated entity position plus render offset, paired with the inverse above to turn bone
	 * positions back into world coordinates.
	 */
	private Vec3 geckoGroundDrawOrigin;

	public TormentorT3Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorT3Model());
		// A zero radius turns off the entity's ground shadow.
		this.shadowRadius = 0F;
	}

	@Override
	public RenderType getRenderType(TormentorT3Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// The unsigned shift isolates the alpha byte without sign extension: tint 0x80FFFFFF gives
		// 128, below 255, so translucent; 0xFFFFFFFF gives 255, so cutout without culling.
		if ((bodyArgb(animatable) >>> 24) < 255)
			return RenderType.entityTranslucent(getTextureLocation(animatable));
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT3Entity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden on every pre-render so they never show as geometry.
		model.getBone("hitbox").ifPresent(boneInvisible -> boneInvisible.setHidden(true));
		model.getBone("tag_name").ifPresent(boneInvisible -> boneInvisible.setHidden(true));
		// The procedure result becomes both GeckoLib scale fields for this frame; the bone-frame
		// and bounds methods multiply by the same factor so their output matches the drawn size.
		float scale = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = animatable.geckoPreviewScale();

		// The preview scale is applied only on the main pass, so a re-render does not scale the
		// stack a second time.
		if (!isReRender && previewScale != 1F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT3Entity entity) {
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTicks) {
		// Any other entity type yields no frames.
		if (!(raw instanceof TormentorT3Entity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Rebuilds the animated pose on a fresh stack to report world-space bone frames.
		PoseStack stack = new PoseStack();
		// A NaN or infinite product returns an empty map rather than frames full of non-finite
		// numbers.
		float visualScale = (float) TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to ±85°; past 50° (2500 = 50²) the body turns a fifth of the offset. Example:
		// head 100°, vehicle body 0° gives clamped 85, body 15, then 15 + 17 = 32, so netHeadYaw
		// is 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTicks, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// When sleeping, the pose shifts against the bed direction by the standing eye height
		// minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0F, -bed.getStepZ() * offset);
			}
		}
		// Native scale comes after the visual scale and is passed to applyRotations, matching the
		// order used when drawing.
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTicks, bodyYaw, partialTicks, nativeScale);
		float limbSwing = 0F;
		float limbAmount = 0F;
		// Limb motion stays zero when sitting or dead; babies get triple swing speed and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTicks);
			limbSwing = entity.walkAnimation.position(partialTicks);
			if (entity.isBaby())
				limbSwing *= 3F;
			limbAmount = Math.min(1F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Walking counts when the mean of |vx| and |vz| reaches the threshold and there is some
		// limb movement.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F) >= getMotionAnimThreshold(entity) && limbAmount != 0;
		// The state carries the same data tickets as a normal render, with yaw and pitch negated.
		// handleAnimations must run before the walk so the bone transforms reflect this partial
		// tick.
		AnimationState<TormentorT3Entity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTicks, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state, partialTicks);
		// A small upward lift is applied to every reported frame.
		stack.translate(0F, 0.01F, 0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Each local point is added to this interpolated position to give world coordinates.
		Vec3 origin = new Vec3(
				Mth.lerp(partialTicks, entity.xOld, entity.getX()),
				Mth.lerp(partialTicks, entity.yOld, entity.getY()),
				Mth.lerp(partialTicks, entity.zOld, entity.getZ()));
		// The root frame is stored under the MODEL_FRAME key only if all of its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// The requested names limit which bones are recorded, and the selected hierarchy limits
		// which subtrees are walked; the walk treats null as meaning all bones.
		Set<String> requested = GeckoRendererSources.requestedBones(raw);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		// The whole traversal stops at 1024 entries.
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The result is returned as an unmodifiable copy.
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that applies GeckoLib's four bone transforms and records a bone's frame.
	 * The frame's origin is the transformed point (0,0,0) plus the world origin, and each axis is
	 * the image of a unit vector minus that point, so axes carry rotation and scale. A bone scaled
	 * 2 with no rotation gets x axis (2,0,0) times the outer scale.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
			Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128
				|| (selected != null && !selected.contains(bone)))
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
				Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x(), p.y(), p.z()),
						new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
						new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()),
						new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so children start from this bone's
			// matrix just as in GeckoLib's own recursion.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the stack balanced even when the 1024 cap returns early.
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorT3Entity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// The outer capture is saved and cleared so this pass starts fresh, and it is restored in
		// finally.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A mesh is sought only on the main pass with a non-null render type. The colour's
			// alpha byte scaled to 0–1 is passed in, and the capture is flagged translucent when
			// the type equals the translucent type for this texture.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, (colour >>> 24) / 255F);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			// During the super call, each bone reaches renderCubesOfBone and is sampled into the
			// capture.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
			// The packed colour is split into components: 0xFF804020 gives r 128/255, g 64/255, b
			// 32/255 and alpha 1.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						((colour >> 16) & 255) / 255F, ((colour >> 8) & 255) / 255F, (colour & 255) / 255F, (colour >>> 24) / 255F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// When the Iris entity buffers are in use and no glow pass is running, CubeGeometrySupport
		// may draw the whole bone; a true result skips the default cube loop.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled array of three values.
		if (!(raw instanceof TormentorT3Entity entity))
			return new double[3];
		double scale = TinyTormentorProcedure.execute() * entity.geckoPreviewScale();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The same factor, procedure × preview × native scale, is used on all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	/**
	 * The mask is active only while draw runs; nested calls restore the outer mask afterwards.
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
	public void render(TormentorT3Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// Multiplying this inverse by a later bone matrix gives the bone position relative
				// to the render origin; adding the world origin and render offset below yields
				// world coordinates.
				this.geckoGroundDrawInverse = new Matrix4f(poseStack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
						Mth.lerp(partialTick, entity.yOld, entity.getY()),
						Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partialTick));
			} else {
				this.geckoGroundDrawInverse = null;
				this.geckoGroundDrawOrigin = null;
			}
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			this.geckoGroundDrawInverse = beforeInverse;
			this.geckoGroundDrawOrigin = beforeOrigin;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, TormentorT3Entity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Markers are drawn only on the main pass, when a ground inverse is set and the bone is
		// flagged.
		if (!isReRender && this.geckoGroundDrawInverse != null
				&& AnimationGroundSupport.debugDrawMarker(animatable, bone.getName())) {
			// A separate stack seeded with the current matrix receives the bone transforms, so the
			// real stack is not altered.
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(poseStack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x(), point.y(), point.z());
			AnimationGroundSupport.debugDraw(animatable, bone.getName(), actual.x, actual.y, actual.z, partialTick);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
		// During a glow pass, cubes outside the mask are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport gets the first chance to draw each cube; GeckoLib's cube rendering
		// runs only if it returns false.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, colour))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
	}

	public static int bodyArgb(TormentorT3Entity entity) {
		// The body colour is the entity's own tint multiplied by the shared draw colour.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT3Entity entity) {
		// The glow colour ignores the entity tint and uses only the shared draw colour.
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorT3Entity animatable, float partialTick, int packedLight) {
		Color original = super.getRenderColor(animatable, partialTick, packedLight);
		int tint = bodyArgb(animatable);
		// An opaque white tint would leave the colour unchanged, so the original is returned as
		// is.
		if (tint == 0xFFFFFFFF)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}

}
