// Stand-in for the host class software.bernie.geckolib.cache.GeckoLibCache: declares only what the mod uses.
package software.bernie.geckolib.cache;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.BedrockBaker;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Every assets/<ns>/geo/**.geo.json and assets/<ns>/animations/**.json of the class path and the
 * resource packs, baked on first use and again after reload(); keyed by their locations. A file
 * that cannot be read or baked is left out with a warning.
 */
public final class GeckoLibCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Map<ResourceLocation, BakedGeoModel> models;
    private static Map<ResourceLocation, BakedAnimations> animations;

    private GeckoLibCache() {
    }

    public static synchronized Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        if (models == null) reload();
        return models;
    }

    public static synchronized Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        if (animations == null) reload();
        return animations;
    }

    /** Bakes everything again from the current resources. */
    public static synchronized void reload() {
        // Runs only on first use or an explicit call here; GeckoLib registers its cache as a
        // resource reload listener, refilling both maps on every resource reload.
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        models = bake(resources, "geo", BedrockBaker::bakeModel);
        animations = bake(resources, "animations", BedrockBaker::bakeAnimations);
    }

    private static <V> Map<ResourceLocation, V> bake(ResourceManager resources, String folder, Function<Reader, V> baker) {
        Map<ResourceLocation, V> baked = new HashMap<>();
        resources.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                baked.put(id, baker.apply(reader));
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Skipping {}: {}", id, e.toString());
            }
        });
        return Collections.unmodifiableMap(baked);
    }
}
