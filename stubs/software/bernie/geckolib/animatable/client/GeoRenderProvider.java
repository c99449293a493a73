// Stand-in for the host class software.bernie.geckolib.animatable.client.GeoRenderProvider: declares only what the mod uses.
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/** Gives the renderer of a GeckoLib item (typically created once and kept). */
public interface GeoRenderProvider {
    default BlockEntityWithoutLevelRenderer getGeoItemRenderer() { return null; }
}
