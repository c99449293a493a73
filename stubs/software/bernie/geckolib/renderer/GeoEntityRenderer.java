// Stand-in for the host class software.bernie.geckolib.renderer.GeoEntityRenderer: declares only what the mod uses.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;
import com.mojang.math.Axis;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import net.minecraft.client.renderer.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Draws an entity with a GeckoLib model. preRender scales by scaleWidth/scaleHeight on the first
 * pass; actuallyRender applies the sleeping offset, the entity's scale and applyRotations, animates
 * the model on the first pass, lifts it by 0.01 and draws the bones unless the entity is invisible.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @Override
    public long getInstanceId(T animatable) { return animatable.getId(); }

    @Override
    public ResourceLocation getTextureLocation(T animatable) { return GeoRenderer.super.getTextureLocation(animatable); }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        if (!isReRender && (scaleWidth != 1 || scaleHeight != 1)) poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        LivingEntity living = animatable instanceof LivingEntity entity ? entity : null;
        boolean shouldSit = animatable.isPassenger() && animatable.getVehicle() != null;
        float bodyYaw = living == null ? animatable.getYRot() : Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
        float headYaw = living == null ? bodyYaw : Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && animatable.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (living != null && animatable.getPose() == Pose.SLEEPING) {
            Direction bed = living.getBedOrientation();
            if (bed != null) {
                float offset = animatable.getEyeHeight(Pose.STANDING) - 0.1f;
                poseStack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
            }
        }
        float nativeScale = living == null ? 1 : living.getScale();
        poseStack.scale(nativeScale, nativeScale, nativeScale);
        applyRotations(animatable, poseStack, animatable.tickCount + partialTick, bodyYaw, partialTick, nativeScale);
        if (!isReRender) {
            float limbSwing = 0, limbSwingAmount = 0;
            if (living != null && !shouldSit && animatable.isAlive() && living.walkAnimation != null) {
                limbSwingAmount = Math.min(1, living.walkAnimation.speed(partialTick));
                limbSwing = living.walkAnimation.position(partialTick);
                if (living.isBaby()) limbSwing *= 3;
            }
            float headPitch = Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
            Vec3 velocity = animatable.getDeltaMovement();
            boolean moving = velocity != null && (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= getMotionAnimThreshold(animatable) && limbSwingAmount != 0;
            AnimationState<T> state = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, moving);
            long instanceId = getInstanceId(animatable);
            state.setData(DataTickets.TICK, animatable.getTick(animatable));
            state.setData(DataTickets.ENTITY, animatable);
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, living != null && living.isBaby(), -netHeadYaw, -headPitch));
            this.model.addAdditionalStateData(animatable, instanceId, state::setData);
            this.model.handleAnimations(animatable, instanceId, state, partialTick);
        }
        poseStack.translate(0, 0.01f, 0);
        if (!animatable.isInvisible())
            GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    /** Turns the model to face the body yaw and, while dying, tips it over by up to getDeathMaxRotation degrees. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        if (animatable.getPose() != Pose.SLEEPING) poseStack.mulPose(Axis.YP.rotationDegrees(180f - rotationYaw));
        if (animatable instanceof LivingEntity living && living.deathTime > 0) {
            float progress = (float) Math.sqrt((living.deathTime + partialTick - 1f) / 20f * 1.6f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(Math.min(progress, 1) * getDeathMaxRotation(animatable)));
        }
    }

    protected float getDeathMaxRotation(T animatable) { return 90f; }
}
