/*
 * Draws the larvae entity as a translucent GeckoLib model and also exposes its animated pose to
 * other code as world-space frames and bounds. geckoRendererBones replays the animation onto a
 * fresh pose stack and walks the bone tree, recording each requested bone's position and axes.
 * During drawing, three pieces of per-call state are set by an outer method and read by the inner
 * bone and cube methods: a GPU mesh capture, a glow mask texture and a ground-marker transform.
 * Each outer method restores the previous value in a finally block, so nested or failing draws
 * leave the renderer as they found it.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.MaggotLarvaeEntity;
import net.lanvirel.entity.model.MaggotLarvaeModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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

public class MaggotLarvaeRenderer extends GeoEntityRenderer<MaggotLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender; while non-null, bones are sampled into the mesh instead of
	 * being drawn cube by cube.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only during geckoGlowPass, where it filters cubes and forces the plain bone path.
	 */
	private ResourceLocation geckoGlowMask;
	/**
	 * Inverse of the pose matrix at render entry, letting renderRecursively turn a bone matrix
	 * back into an offset from the entity.
	 */
	private Matrix4f geckoGroundDrawInverse;
	private Vec3 geckoGroundDrawOrigin;

	public MaggotLarvaeRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new MaggotLarvaeModel());
		
		// A zero radius means no ground shadow is drawn for this entity.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(MaggotLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the superclass choice; all others get translucent rendering with
		// the entity's own texture.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, MaggotLarvaeEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		// Both helper bones are hidden on every frame, before the model is drawn.
		model.getBone("hitbox").ifPresent(boneInit -> boneInit.setHidden(true));
		model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
	
		float scaleValue = (float) BloodWormEntityVisualScaleProcedure.execute(animatable);

		float customScale = animatable.geckoPreviewScale();
		this.scaleHeight = scaleValue;
		this.scaleWidth = scaleValue;
		// The preview scale goes onto the pose stack only on the first pass and only when it
		// differs from 1, where it would change nothing.
		if (!isReRender && customScale != 1.0F)
			poseStack.scale(customScale, customScale, customScale);
	
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}

	/**
	 * Rebuilds the world-space frames of the model and its bones from the entity's current animation state.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof MaggotLarvaeEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));

		PoseStack stack = new PoseStack(); 
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale(); 
		// A non-finite scale, such as NaN from the procedure, yields an empty map rather than
		// frames full of invalid numbers.
		if (!Float.isFinite(visualScale)) return Map.of(); stack.scale(visualScale, visualScale, visualScale); 
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null; 
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot); 
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot); 
		float netHeadYaw = headYaw - bodyYaw; 
		// When riding a living vehicle, the body follows the vehicle and the head offset is
		// clamped to 85 degrees; past 50 degrees (2500 is 50 squared) the body turns another
		// fifth. For example, head 100 and vehicle body 0 give clamped 85 and body 15, then plus
		// 17, so body 32 and net head yaw 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) { 
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot); 
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f); 
			bodyYaw = headYaw - clamped; if (clamped * clamped > 2500f) bodyYaw += clamped * .2f; 
			netHeadYaw = headYaw - bodyYaw; 
		} 
		// A sleeping entity is shifted opposite its bed direction by standing eye height minus
		// 0.1.
		if (entity.getPose() == Pose.SLEEPING) { 
			Direction bed = entity.getBedOrientation(); 
			if (bed != null) { 
				float offset = entity.getEyeHeight(Pose.STANDING) - .1f; 
				stack.translate(-bed.getStepX() * offset, 0f, -bed.getStepZ() * offset); 
			} 
		} 
		float nativeScale = entity.getScale(); 
		stack.scale(nativeScale, nativeScale, nativeScale); 
		// The entity's own scale is applied before the body rotations, so it also affects the
		// pivot passed to applyRotations.
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale); 
		float limbSwing = 0f, limbAmount = 0f; 
		// Limb values stay zero when sitting or dead; a baby's swing runs three times faster and
		// the amount is capped at 1.
		if (!shouldSit && entity.isAlive()) { 
			limbAmount = entity.walkAnimation.speed(partialTick); 
			limbSwing = entity.walkAnimation.position(partialTick); 
			if (entity.isBaby()) limbSwing *= 3f; 
			limbAmount = Math.min(1f, limbAmount); 
		} 
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot()); 
		Vec3 velocity = entity.getDeltaMovement(); 
		// Movement needs the mean of the absolute x and z velocity to reach the threshold and a
		// non-zero limb amount, so a sitting entity never counts as moving.
		boolean moving = (float)(Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= this.getMotionAnimThreshold(entity) && limbAmount != 0f; 
		AnimationState<MaggotLarvaeEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving); 
		state.setData(DataTickets.TICK, entity.getTick(entity)); 
		state.setData(DataTickets.ENTITY, entity); 
		// Head yaw and pitch are negated before being handed to the model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch)); 
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData); 
		// Running the animations here poses the baked bones, so the walk below reads this frame's
		// bone transforms.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick); 
		// The model frame uses the interpolated world position as its origin, and the stack is
		// first lifted by 0.01 blocks.
		stack.translate(0f, .01f, 0f); Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>(); Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ())); GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin); 
		// Only finite frames are stored, and at most 1024 entries are collected. The selected
		// hierarchy limits the walk to the requested bones' branches, and the result is returned
		// as an unmodifiable copy.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame); Set<String> requested = GeckoRendererSources.requestedBones(rawEntity); Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones); for (GeoBone root : sourceModel.topLevelBones()) { if (result.size() >= 1024) break; geckoRendererWalk(stack, root, origin, result, 0, requested, selected); } return Map.copyOf(result);
	}

	/**
	 * The walk stops at 1024 entries, at depths beyond 128, or at a bone outside the selected set;
	 * a null set allows all bones. It applies the bone transforms in GeckoLib's drawing order. The
	 * frame axes are transformed unit points minus the transformed origin, so they keep bone
	 * scale. The stack leaves the pivot before visiting children, and the pop in finally keeps the
	 * stack balanced even if a child throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) { if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone))) return; stack.pushPose(); try { RenderUtil.translateMatrixToBone(stack, bone); RenderUtil.translateToPivotPoint(stack, bone); RenderUtil.rotateMatrixAroundBone(stack, bone); RenderUtil.scaleMatrixForBone(stack, bone); if (requested == null || requested.contains(bone.getName())) { Matrix4f m = stack.last().pose(); Vector3f p = m.transformPosition(new Vector3f()), x = m.transformPosition(new Vector3f(1f, 0f, 0f)), y = m.transformPosition(new Vector3f(0f, 1f, 0f)), z = m.transformPosition(new Vector3f(0f, 0f, 1f)); GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z)); if (frame.finite()) result.put(bone.getName(), frame); } RenderUtil.translateAwayFromPivotPoint(stack, bone); for (GeoBone child : bone.getChildBones()) { if (result.size() >= 1024) break; geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected); } } finally { stack.popPose(); } }

	/**
	 * A mesh is chosen only on a first pass with a non-null type, using the alpha from the
	 * colour's top byte; the capture is flagged when the type equals translucent with this
	 * texture. After the superclass has sampled every bone, the capture submits with colour
	 * channels split from the packed ARGB value, which needs buffers to be a BufferSource. The
	 * previous capture is restored even on failure.
	 */
	@Override
	public void actuallyRender(PoseStack stack, MaggotLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) { AnimatedWorldMesh.Capture previous = this.gpuCapture; this.gpuCapture = null; try { if (!reRender && AnimatedWorldMesh.available() && type != null) { ResourceLocation texture = this.getTextureLocation(entity); AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, (color >>> 24) / 255f); if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture)); } super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color); if (this.gpuCapture != null) this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, ((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, (color >>> 24) / 255f); } finally { this.gpuCapture = previous; } }

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
		// While a capture is active, bones are only sampled. Otherwise the default cube drawing
		// runs unless Iris entity buffers are in use, no glow pass is active and
		// CubeGeometrySupport draws the bone itself.
		if (gpuCapture != null)
			gpuCapture.sample(bone, stack);
		else if (!AnimatedWorldMesh.usesIrisEntityBuffers() || geckoGlowMask != null || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color))
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

	/**
	 * A different entity type gets three zero bounds; otherwise the model bounds are scaled by
	 * procedure, preview and native scale, the same factors used by geckoRendererBones.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) { if (!(raw instanceof MaggotLarvaeEntity entity)) return new double[3]; double scale = BloodWormEntityVisualScaleProcedure.execute(entity) * entity.geckoPreviewScale(); BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity)); return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(), scale * entity.getScale()); }
	/**
	 * The mask applies only while draw runs, and the previous mask returns even if draw throws.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) { ResourceLocation before = geckoGlowMask; try { this.geckoGlowMask = texture; draw.run(); } finally { this.geckoGlowMask = before; } }

	/**
	 * When ground debugging is enabled, the inverse of the incoming pose and the interpolated
	 * position plus render offset are stored; otherwise both are cleared, so renderRecursively
	 * draws no markers.
	 */
	@Override
	public void render(MaggotLarvaeEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) { Matrix4f beforeInverse = geckoGroundDrawInverse; Vec3 beforeOrigin = geckoGroundDrawOrigin; try { if (AnimationGroundSupport.debugDrawEnabled(entity)) { this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert(); this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()), Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ())).add(getRenderOffset(entity, partial)); } else { this.geckoGroundDrawInverse = null; this.geckoGroundDrawOrigin = null; } super.render(entity, yaw, partial, stack, buffers, light); } finally { this.geckoGroundDrawInverse = beforeInverse; this.geckoGroundDrawOrigin = beforeOrigin; } }

	/**
	 * The marker position comes from building the bone's matrix on a copy of the current pose and
	 * mapping it through the stored inverse, which leaves an offset that is added to the stored
	 * world origin. Re-render passes are skipped so each marker is drawn once.
	 */
	@Override
	public void renderRecursively(PoseStack stack, MaggotLarvaeEntity entity, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light, int overlay, int colour) { if (!rerender && geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) { PoseStack diagnostic = new PoseStack(); diagnostic.mulPose(stack.last().pose()); RenderUtil.translateMatrixToBone(diagnostic, bone); RenderUtil.translateToPivotPoint(diagnostic, bone); RenderUtil.rotateMatrixAroundBone(diagnostic, bone); RenderUtil.scaleMatrixForBone(diagnostic, bone); Vector3f point = new Matrix4f(geckoGroundDrawInverse).mul(diagnostic.last().pose()).transformPosition(new Vector3f()); Vec3 actual = geckoGroundDrawOrigin.add(point.x, point.y, point.z); AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial); } super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour); }

	/**
	 * During a glow pass, cubes not visible in the mask are skipped; the default cube drawing runs
	 * only when CubeGeometrySupport returns false.
	 */
	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) { if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return; if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) super.renderCube(stack, cube, vertices, light, overlay, color); }
}
