// Stand-in for the host class net.minecraft.core.DefaultedRegistry: declares only what the mod uses.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
