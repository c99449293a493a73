// Stand-in for the host class net.minecraft.core.component.DataComponents: declares only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = named("custom_data");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = named("enchantment_glint_override");

    /**
     * Unlike Minecraft's, these types carry no codec or registry entry.
     */
    private static <T> DataComponentType<T> named(String name) {
        return new DataComponentType<>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
