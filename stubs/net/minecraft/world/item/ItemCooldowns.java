// Stand-in for the host class net.minecraft.world.item.ItemCooldowns: declares only what the mod uses.
package net.minecraft.world.item;

/** Per-item cooldowns of one player; nothing in the stand-in reads them, so none are kept. */
public class ItemCooldowns {
    public void addCooldown(Item item, int ticks) {
    }
}
