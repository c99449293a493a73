// Stand-in for the host class net.minecraft.client.model.HierarchicalModel: declares only what the mod uses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** A model drawn by rendering its root part. The stand-in's models of this kind have no moving parts. */
public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    private final ModelPart root;

    protected HierarchicalModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Empty here; in the game each subclass poses its parts, so nothing built on this ever moves.
     */
    @Override
    public void setupAnim(E entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
