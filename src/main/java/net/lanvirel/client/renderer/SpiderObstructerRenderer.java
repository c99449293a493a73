/*
 * Renders the spider obstructer through GeckoLib at a fixed 3.15 scale, and adds several services
 * on top of ordinary drawing. geckoRendererBones runs the animation again with a fresh pose stack
 * to report world-space bone frames, and geckoRendererDefaultBounds reports scaled model bounds.
 * During actuallyRender an animated GPU mesh can capture bone transforms in place of vertices.
 * geckoGlowPass filters cubes by a mask, and render arms ground debug markers. Each piece of
 * per-render state is set inside a try block and restored in finally, so nested renders see the
 * values of their caller again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderObstructerEntity;
import net.lanvirel.entity.layer.SpiderObstructerLayer;
import net.lanvirel.entity.model.SpiderObstructerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpiderObstructerRenderer extends GeoEntityRenderer<SpiderObstructerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a first-pass actuallyRender for which a mesh was selected; while set,
	 * renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set only for the duration of a geckoGlowPass callback; renderCube drops cubes not visible in
	 * this mask.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, or null when ground debug drawing is off;
	 * renderRecursively uses it to turn bone poses into offsets from geckoGroundDrawOrigin.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;
	public SpiderObstructerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderObstructerModel());
		this.shadowRadius = 0f;
		this.addRenderLayer(new SpiderObstructerLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderObstructerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default choice; otherwise the entity's own texture is
		// used with cutout and no culling, and the texture argument is ignored.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderObstructerEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Helper bones are hidden so they never draw.
		model.getBone("hitbox").ifPresent(b -> b.setHidden(true));
		model.getBone("tag_name").ifPresent(b -> b.setHidden(true));
		float actualScale = 3.15f;
		this.scaleHeight = actualScale;
		this.scaleWidth = actualScale;
		float previewScale = animatable.geckoPreviewScale();
		// The preview scale is applied only on the first pass and not when isReRender is set; a
		// scale of exactly 1 skips the call.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	@Override
	protected float getDeathMaxRotation(SpiderObstructerEntity animatable) {
		// Zero removes the tip-over rotation on death.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		// Entities of other types get an empty map.
		if (!(rawEntity instanceof SpiderObstructerEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// With a preview scale of 1 this gives 3.15; a NaN or infinite result returns an empty map
		// rather than frames full of bad numbers.
		float visualScale = 3.15f * entity.geckoPreviewScale();
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, the body follows the vehicle and the head may turn at
		// most 85 degrees from it. Past 50 degrees (2500 is 50 squared) the body turns a further
		// fifth of that offset. Example: head 100 and vehicle body 0 give clamped 85 and body 15;
		// 7225 exceeds 2500, so body becomes 32 and netHeadYaw 68.
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height less 0.1.
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		float nativeScale = entity.getScale();
		stack.scale(nativeScale, nativeScale, nativeScale);
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero when riding or dead; babies swing three times as fast, and the
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3.0F;
			if (limbAmount > 1.0F) limbAmount = 1.0F;
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Counts as moving when the mean of the absolute x and z velocity reaches the threshold
		// and the limbs have some motion.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F) >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
		// The animation state is built the same way as for a real draw, so handleAnimations poses
		// the baked model's bones before their transforms are read below.
		software.bernie.geckolib.animation.AnimationState<SpiderObstructerEntity> state = new software.bernie.geckolib.animation.AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; each bone's local position is added to it.
		Vec3 origin = new Vec3(net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()), net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()), net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The model frame is stored only when all its values are finite.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries in total.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Returns at once on the 1024-entry cap, past depth 128, or when a non-null selected set
		// excludes this bone, so its whole subtree is pruned.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		// Popping in finally restores the caller's stack even if a bone transform throws.
		stack.pushPose();
		try {
			// Same order as GeckoLib's bone rendering, so reported frames match drawn bones.
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				// Axes are transformed unit points minus the origin, so they carry rotation and
				// scale but no translation; under a pure 3.15 scale, x becomes (3.15, 0, 0).
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, whose transforms build on this bone
			// without it.
			software.bernie.geckolib.util.RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderObstructerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
		// The outer capture is saved and cleared, so a nested render neither samples into it nor
		// loses it.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture is tried only on the first pass, when the mesh system is available and a
			// render type exists.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				// Alpha comes from the top byte of the ARGB colour: 0xFF gives 1.0.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255.0F);
				// The translucent flag is set only when the type equals entityTranslucent for this
				// same texture.
				if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == net.minecraft.client.renderer.RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
			// super has by now walked every bone into the capture; the mesh is submitted with the
			// colour unpacked to 0–1 channels, and the cast requires buffers to be a BufferSource.
			if (this.gpuCapture != null) this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(com.mojang.blaze3d.vertex.PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone,
			com.mojang.blaze3d.vertex.VertexConsumer vertices, int light, int overlay, int color) {
		// Sampling replaces vertex output for this bone.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else if (!AnimatedWorldMesh.usesIrisEntityBuffers() || this.geckoGlowMask != null
				|| !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Entities of other types get {0, 0, 0}.
		if (!(raw instanceof SpiderObstructerEntity entity)) return new double[3];
		double scale = 3.15 * entity.geckoPreviewScale();
		software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The same factor of 3.15 times preview scale times entity scale applies on all three
		// axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale());
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored after the callback, even if it throws, so passes can nest.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void render(SpiderObstructerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
			// When debug drawing is off, both fields are cleared so a stale value from an outer
			// render is never used.
			if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				// Interpolated position plus render offset is the world point that the entry pose
				// maps its origin to.
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, SpiderObstructerEntity entity, software.bernie.geckolib.cache.object.GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) {
		// Markers are drawn only on first passes and only for bones the support class names. The
		// bone transform is rebuilt on a separate stack so the drawing stack is untouched. The
		// inverse entry pose times the bone pose gives the bone's offset from the render origin.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			software.bernie.geckolib.util.RenderUtil.translateMatrixToBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.translateToPivotPoint(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			software.bernie.geckolib.util.RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
		// During a glow pass, cubes outside the mask are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		// A true result means CubeGeometrySupport already drew the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) return;
		super.renderCube(stack, cube, vertices, light, overlay, color);
	}
}
