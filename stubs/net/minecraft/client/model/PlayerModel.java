// Stand-in for the host class net.minecraft.client.model.PlayerModel: declares only what the mod uses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The humanoid arms with their sleeve overlays. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;

    /**
     * slim is ignored; the game keeps it to place held items and also requires ear, cloak, jacket
     * and pants parts.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        super.renderToBuffer(poseStack, buffer, packedLight, packedOverlay, color);
        rightSleeve.render(poseStack, buffer, packedLight, packedOverlay, color);
        leftSleeve.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
