// Stand-in for the host class com.mojang.blaze3d.platform.Lighting: declares only what the mod uses.
package com.mojang.blaze3d.platform;

/** Which item lighting is set up; there is no GPU, so only the choice is kept. */
public class Lighting {
    private static String current = "3d_items";

    public static void setupFor3DItems() { current = "3d_items"; }
    public static void setupForFlatItems() { current = "flat_items"; }
    public static void setupForEntityInInventory() { current = "entity_in_inventory"; }
    public static String current() { return current; }
}
