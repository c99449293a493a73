// Stand-in for the host class net.minecraft.core.Registry: declares only what the mod uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation getKey(T value);

    T get(ResourceLocation id);
}
