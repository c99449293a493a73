// Stand-in for the host class net.minecraft.server.packs.resources.ResourceProvider: declares only what the mod uses.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);
}
