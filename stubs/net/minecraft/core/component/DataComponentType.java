// Stand-in for the host class net.minecraft.core.component.DataComponentType: declares only what the mod uses.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
