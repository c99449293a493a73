// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants: declares only what the mod uses.
package com.mojang.blaze3d.platform;

/** Keyboard key codes (GLFW's, which are the letters' ASCII codes). */
public class InputConstants {
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
}
