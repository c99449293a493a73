// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager: declares only what the mod uses.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under assets/<ns>/<folder>/ whose location passes the filter, the top pack winning. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);
}
