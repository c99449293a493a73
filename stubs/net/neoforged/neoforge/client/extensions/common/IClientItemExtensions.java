// Stand-in for the host class net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: declares only what the mod uses.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/**
 * Client-side extras of an item: here, the renderer that draws it by code. A GeckoLib item hands
 * its render provider over once, the first time the item is looked up, as GeckoLib does when
 * client extensions are registered.
 */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The renderer that draws the item by code, or null to draw it from its item model. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }

    static IClientItemExtensions of(Item item) {
        if (item == null) return DEFAULT;
        return Registry.EXTENSIONS.computeIfAbsent(item, Registry::create);
    }

    final class Registry {
        private static final Map<Item, IClientItemExtensions> EXTENSIONS = new ConcurrentHashMap<>();

        private Registry() {
        }

        private static IClientItemExtensions create(Item item) {
            if (!(item instanceof GeoItem geoItem)) return DEFAULT;
            GeoRenderProvider[] provider = new GeoRenderProvider[1];
            geoItem.createGeoRenderer(given -> provider[0] = given);
            if (provider[0] == null) return DEFAULT;
            GeoRenderProvider renderProvider = provider[0];
            return new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() { return renderProvider.getGeoItemRenderer(); }
            };
        }
    }
}
