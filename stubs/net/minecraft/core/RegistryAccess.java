// Stand-in for the host interface net.minecraft.core.RegistryAccess: declares only what the mod uses.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
