// Stand-in for the host interface net.minecraft.core.HolderLookup: declares only what the mod uses.
package net.minecraft.core;

public interface HolderLookup {
    /** The registries a saved value is read and written against; the stand-in looks items up in BuiltInRegistries. */
    interface Provider {
    }
}
