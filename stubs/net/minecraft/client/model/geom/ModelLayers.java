// Stand-in for the host class net.minecraft.client.model.geom.ModelLayers: declares only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation SLIME = main("slime");
    public static final ModelLayerLocation COD = main("cod");
    public static final ModelLayerLocation PLAYER = main("player");

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(ResourceLocation.parse("minecraft:" + model), "main");
    }
}
