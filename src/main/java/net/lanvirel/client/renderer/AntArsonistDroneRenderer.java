/*
 * Draws the ant arsonist drone through GeckoLib at a fixed 2.5x scale, and also exports its
 * animated bone frames and model bounds to other code. geckoRendererBones rebuilds, without
 * drawing, the pose stack that rendering would build: scale, sitting and sleeping adjustments,
 * rotations and animation state. It then walks the bones into world-space frames. Each render call
 * sets per-call fields (GPU capture, glow mask, ground debug matrices) around a super call and
 * restores the earlier values in finally, so nested renders see their own values.
 * renderCubesOfBone and renderCube read those fields to send geometry to the capture, to
 * CubeGeometrySupport, or to the default path.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.layer.AntArsonistDroneLayer;
import net.lanvirel.entity.model.AntArsonistDroneModel;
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

public class AntArsonistDroneRenderer extends GeoEntityRenderer<AntArsonistDroneEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside actuallyRender after a mesh was selected; while it is set,
     * renderCubesOfBone samples bones into it instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Set only inside geckoGlowPass; while non-null, renderCube skips cubes that GlowMaskSupport
     * reports as not visible, and the Iris bone shortcut is skipped.
     */
    private ResourceLocation geckoGlowMask;
    /**
     * Inverse of the pose at render() entry, used to turn bone poses into offsets from the render
     * position; null when ground debug drawing is off.
     */
    private Matrix4f geckoGroundDrawInverse;
    /**
     * Interpolated entity position plus render offset, paired with the inverse above.
     */
    private Vec3 geckoGroundDrawOrigin;

    public AntArsonistDroneRenderer(EntityRendererProvider.Context context) {
        super(context,new AntArsonistDroneModel());
        this.shadowRadius = 0.3f;
        addRenderLayer(new AntArsonistDroneLayer(this));
    }

    @Override
    public RenderType getRenderType(AntArsonistDroneEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities keep GeckoLib's default type; all others use translucent with this
        // entity's texture, ignoring the texture argument.
        if (animatable.isInvisible()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, AntArsonistDroneEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Helper bones are hidden before each draw so they never show in the mesh.
        model.getBone("hitbox").ifPresent(bone -> bone.setHidden(true));
        model.getBone("tag_name").ifPresent(bone -> bone.setHidden(true));
        // The same 2.5 factor is repeated in geckoRendererBones and geckoRendererDefaultBounds, so
        // changing it here means changing those too.
        float scale = 2.5f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = animatable.geckoPreviewScale();
		// Applied only on the first pass; if it also ran on re-renders, a 0.5 preview scale would
		// shrink to 0.25.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
                colour);
    }

    @Override
    protected float getDeathMaxRotation(AntArsonistDroneEntity animatable) {
        // A zero death rotation keeps the model from tipping over while dying.
        return 0f;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof AntArsonistDroneEntity entity)) {
            return Map.of();
        }
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // A NaN or infinite preview scale returns no frames rather than exporting non-finite
        // positions.
        float visualScale = 2.5F * entity.geckoPreviewScale();
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        stack.scale(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // Head yaw relative to the vehicle's body is clamped to ±85 degrees, and past 50 degrees
        // (2500 = 50²) the body turns by 20% of it. Example: vehicle body 0 and head 70 give
        // clamped 70 and bodyYaw 0, then bodyYaw 14 and netHeadYaw 56.
        if (shouldSit && (entity.getVehicle() instanceof LivingEntity vehicle)) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            netHeadYaw = headYaw - bodyYaw;
            float clamped = Mth.clamp(Mth.wrapDegrees(netHeadYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                // Shifts the model toward the bed head by the standing eye height minus 0.1,
                // against the bed's direction step.
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = entity.getScale();
        // Native scale is applied after the visual scale and before the rotations, so the
        // rotations work in the fully scaled space.
        stack.scale(nativeScale, nativeScale, nativeScale);
        // Goes through the override below, so exported frames use the same visual yaw as drawn
        // frames.
        this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        float limbSwing = 0.0F;
        float limbAmount = 0.0F;
        // Limb values stay zero while sitting or dead; babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) {
                limbSwing *= 3.0F;
            }
            limbAmount = Math.min(1.0F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Moving needs both an average horizontal speed at or above the threshold and a nonzero
        // limb amount.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity)
                && limbAmount != 0.0F;
        AnimationState<AntArsonistDroneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Head yaw and pitch are passed negated.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        // Updates the bones' current transforms, which the walk below reads, so it must run before
        // the walk.
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state, partialTick);
        // Applied before any frame is taken, so every exported frame includes this small lift.
        stack.translate(0.0F, 0.01F, 0.0F);

        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ())
        );
        // Stored only when finite, the same as the bone frames.
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The walk does not enter bones outside this set; a null set means no filter.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName,
                GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Shares the 1024-entry cap with the walk so the result stays bounded.
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

	// Exports a world-space frame per bone, capped at 1024 bones and 128 levels deep
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A null selected set visits every bone; bones outside a non-null set are skipped together
		// with their children.
		if (result.size() >= 1024 || depth > 128
				|| (selected != null && !selected.contains(bone))) {
			return;
		}
		// The pop in finally keeps the stack balanced even on an exception, so each sibling starts
		// from its parent's transform.
		stack.pushPose();
		try {
			// Same translate, pivot, rotate, scale order that GeckoLib uses when drawing, so the
			// frames match the drawn bones.
			RenderUtil.translateMatrixToBone(stack, bone);
			RenderUtil.translateToPivotPoint(stack, bone);
			RenderUtil.rotateMatrixAroundBone(stack, bone);
			RenderUtil.scaleMatrixForBone(stack, bone);
			// A null requested set exports every visited bone; bones not requested are still
			// walked so their children can be exported.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Each axis is the image of a unit vector minus the image of the origin, so it
				// carries the scale. For example, a bone scaled by 2 under a 2.5 stack gets an x
				// axis of length 5.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z)
				);
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Leaves the pivot before the children so their transforms build on the parent's bone
			// space.
			RenderUtil.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

    private float ultimateVisualYaw(AntArsonistDroneEntity entity, float partialTick, float vanillaYaw) {
        // The entity supplies the drawn yaw, given the vanilla body yaw as input.
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(AntArsonistDroneEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick, float nativeScale) {
        // Replaces the body yaw for both drawing and bone export.
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick, nativeScale);
    }

    @Override
    public void actuallyRender(PoseStack stack, AntArsonistDroneEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, int color) {
        // The earlier capture is saved and restored in finally so nested calls do not leak or lose
        // it.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        try {
			// Capture happens only on the first pass. Alpha comes from the top byte, so 0x80FFFFFF
			// gives 128/255 ≈ 0.502.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
						(color >>> 24) / 255.0F);
				if (mesh != null) {
					// The flag is true only when the type equals the translucent type for this
					// texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							type == RenderType.entityTranslucent(texture));
				}
			}
            // The super call walks the bones; with a capture set, renderCubesOfBone samples them
            // instead of emitting vertices.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, color);
            if (this.gpuCapture != null) {
                // After the walk, the captured mesh is drawn with RGBA unpacked from color;
                // buffers must be a BufferSource for this cast.
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        ((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
            }
        } finally {
            this.gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, int color) {
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
			return;
		}
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, color)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, color);
	}

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof AntArsonistDroneEntity entity)) {
            // A non-drone entity gets three zero extents.
            return new double[3];
        }
        // Preview, visual and native scale multiply into one uniform factor, for example 2.5 × 1 ×
        // 2 = 5.
        double scale = 2.5 * entity.geckoPreviewScale();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * entity.getScale(), scale * entity.getScale(),
                scale * entity.getScale());
    }

    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // The previous mask is restored in finally, so nested passes and exceptions leave the
        // earlier value in place.
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }
    @Override
	public void render(AntArsonistDroneEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		Matrix4f beforeInverse = this.geckoGroundDrawInverse;
		Vec3 beforeOrigin = this.geckoGroundDrawOrigin;
		try {
		if (AnimationGroundSupport.debugDrawEnabled(entity)) {
				// The pose is copied before inversion so the stack's own matrix is not changed.
				this.geckoGroundDrawInverse = new Matrix4f(stack.last().pose()).invert();
				this.geckoGroundDrawOrigin = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
						Mth.lerp(partial, entity.yOld, entity.getY()), Mth.lerp(partial, entity.zOld, entity.getZ()))
						.add(this.getRenderOffset(entity, partial));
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
	public void renderRecursively(PoseStack stack, AntArsonistDroneEntity entity, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean rerender, float partial, int light,
			int overlay, int colour) {
		// For marked bones on the first pass, the bone transform is rebuilt on a fresh stack
		// seeded with the current pose. The inverse is then applied to get an offset from the
		// render() entry pose, which is added to the stored origin.
		if (!rerender && this.geckoGroundDrawInverse != null && AnimationGroundSupport.debugDrawMarker(entity, bone.getName())) {
			PoseStack diagnostic = new PoseStack();
			diagnostic.mulPose(stack.last().pose());
			RenderUtil.translateMatrixToBone(diagnostic, bone);
			RenderUtil.translateToPivotPoint(diagnostic, bone);
			RenderUtil.rotateMatrixAroundBone(diagnostic, bone);
			RenderUtil.scaleMatrixForBone(diagnostic, bone);
			Vector3f point = new Matrix4f(this.geckoGroundDrawInverse).mul(diagnostic.last().pose())
					.transformPosition(new Vector3f());
			Vec3 actual = this.geckoGroundDrawOrigin.add(point.x, point.y, point.z);
			AnimationGroundSupport.debugDraw(entity, bone.getName(), actual.x, actual.y, actual.z, partial);
		}
		super.renderRecursively(stack, entity, bone, type, buffers, vertices, rerender, partial, light, overlay, colour);
	}
	@Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, int color) {
        // During a glow pass, hidden cubes produce nothing at all.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            return;
        }
		// A true result means the cube was already drawn and the default path must not draw it
		// again.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, color)) {
			return;
		}
        super.renderCube(stack, cube, vertices, light, overlay, color);
    }
}
