// Stand-in for the host class net.minecraft.client.renderer.entity.LivingEntityRenderer: declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Poses a vanilla model for a living entity (body yaw, scale) and draws it with the entity's texture. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M model;

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public M getModel() { return model; }

    /** Extra scaling hook, applied after the model is flipped upright. */
    protected void scale(T entity, PoseStack poseStack, float partialTick) { }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.pushPose();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float scale = entity.getScale();
        poseStack.scale(scale, scale, scale);
        // Unlike the game, no setupRotations step follows, so there is no death tilt, sleeping
        // pose or upside-down name pose.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float limbSpeed = entity.walkAnimation == null ? 0 : Math.min(1.0F, entity.walkAnimation.speed(partialTick));
        float limbPosition = entity.walkAnimation == null ? 0 : entity.walkAnimation.position(partialTick);
        model.setupAnim(entity, limbPosition, limbSpeed, entity.tickCount + partialTick, headYaw - bodyYaw, headPitch);
        // Always drawn with no overlay and no feature layers, whereas the game tints hurt entities
        // red, adds layers and may draw invisible ones translucent.
        if (!entity.isInvisible())
            model.renderToBuffer(poseStack, buffers.getBuffer(model.renderType(getTextureLocation(entity))), packedLight, OverlayTexture.NO_OVERLAY, -1);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }
}
