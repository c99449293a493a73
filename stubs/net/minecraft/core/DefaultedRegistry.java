// Stand-in for the host class net.minecraft.core.DefaultedRegistry: declares only what the mod uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getKey(T value);
}
