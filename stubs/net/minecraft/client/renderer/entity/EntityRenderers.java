// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderers: declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer providers registered per entity type; a later registration for a type replaces the earlier one. */
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static int version;

    public static synchronized <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
        version++;
    }

    /** Changes whenever a provider is registered, so built renderers know when to be rebuilt. */
    public static synchronized int version() { return version; }

    /** A fresh renderer from each provider, as on a resource reload. */
    public static synchronized Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        // A provider that throws ends the build with its own exception; Minecraft wraps it in an
        // IllegalArgumentException that names the entity type.
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }
}
