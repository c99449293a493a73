// Stand-in for the host class net.minecraft.world.entity.projectile.ItemSupplier: declares only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack getItem();
}
