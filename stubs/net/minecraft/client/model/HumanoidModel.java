// Stand-in for the host class net.minecraft.client.model.HumanoidModel: declares only what the mod uses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The arms the mod draws; nothing here poses them. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart leftArm;
    public final ModelPart rightArm;

    /**
     * Only the arms; the game's model also takes, poses and draws the head, hat, body and legs.
     */
    public HumanoidModel(ModelPart root) {
        this.leftArm = root.getChild("left_arm");
        this.rightArm = root.getChild("right_arm");
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        rightArm.render(poseStack, buffer, packedLight, packedOverlay, color);
        leftArm.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
