// Stand-in for the host class com.mojang.blaze3d.shaders.Uniform: declares only what the mod uses.
package com.mojang.blaze3d.shaders;

/** A shader uniform. No shader program is ever linked here, so none is made and setting does nothing. */
public class Uniform {
    public void set(int x, int y) { }
    public void set(float x, float y, float z, float w) { }
    public void set(float[] values) { }
}
