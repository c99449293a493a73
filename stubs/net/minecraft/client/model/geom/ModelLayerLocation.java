// Stand-in for the host class net.minecraft.client.model.geom.ModelLayerLocation: declares only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * toString is the record's own here, not the game's model#layer form.
 */
public record ModelLayerLocation(ResourceLocation model, String layer) {
}
