// Stand-in for the host class net.minecraft.client.model.CodModel: declares only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;
import net.minecraft.client.model.geom.ModelPart;

public class CodModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;

    public CodModel(ModelPart root) {
        this.root = root;
    }

    @Override
    public ModelPart root() { return root; }

    /** The stand-in cod is one rigid body. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
