// Stand-in for the host class com.mojang.blaze3d.shaders.Uniform: declares only what the mod uses.
package com.mojang.blaze3d.shaders;

/** A shader uniform; keeps the values last set on it. */
public class Uniform {
    private final String name;
    private float[] floats = new float[0];
    private int[] ints = new int[0];

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void set(int x, int y) { ints = new int[] {x, y}; }
    public void set(float x, float y, float z, float w) { floats = new float[] {x, y, z, w}; }
    public void set(float[] values) { floats = values.clone(); }
    public float[] floats() { return floats.clone(); }
    public int[] ints() { return ints.clone(); }
}
