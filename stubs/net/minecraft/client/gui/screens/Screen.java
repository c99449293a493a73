// Stand-in for the host class net.minecraft.client.gui.screens.Screen: declares only what the mod uses.
package net.minecraft.client.gui.screens;

/** An open menu or GUI; the stand-in client never opens one. */
public abstract class Screen {
}
