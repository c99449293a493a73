// Stand-in for the host class software.bernie.geckolib.animatable.GeoItem: declares only what the mod uses.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/** An item drawn by a GeckoLib renderer, which it hands over through createGeoRenderer. */
public interface GeoItem extends SingletonGeoAnimatable {
    /** Called once by the host; the item gives the provider of its renderer to the consumer. */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }

    /** The client level's game time. */
    @Override
    default double getTick(Object itemStack) {
        // GeckoLib uses the render clock; this stub uses level game time, or 0.
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0 : minecraft.level.getGameTime();
    }
}
