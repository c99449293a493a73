// Stand-in for the host class com.mojang.blaze3d.platform.Lighting: declares only what the mod uses.
package com.mojang.blaze3d.platform;

/** Item lighting; there is no GPU, so nothing is set up. */
public class Lighting {
    public static void setupFor3DItems() { }
    public static void setupForFlatItems() { }
}
