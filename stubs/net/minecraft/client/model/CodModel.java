// Stand-in for the host class net.minecraft.client.model.CodModel: declares only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Inherits an empty setupAnim, so unlike the game's cod model the tail fin never swings.
 */
public class CodModel<T extends Entity> extends HierarchicalModel<T> {
    public CodModel(ModelPart root) {
        super(root);
    }
}
