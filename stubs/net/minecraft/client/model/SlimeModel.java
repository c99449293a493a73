// Stand-in for the host class net.minecraft.client.model.SlimeModel: declares only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;
import net.minecraft.client.model.geom.ModelPart;

public class SlimeModel<T extends Entity> extends HierarchicalModel<T> {
    public SlimeModel(ModelPart root) {
        super(root);
    }
}
