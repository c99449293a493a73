// Stand-in for the host class net.minecraft.world.item.Item: declares only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Item {
    /** What an item is built with; nothing in the stand-in reads it. */
    public static class Properties {
        public Properties stacksTo(int maxStackSize) {
            return this;
        }
    }

    public Item(Properties properties) {
    }

    /** The item's registry id. */
    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
