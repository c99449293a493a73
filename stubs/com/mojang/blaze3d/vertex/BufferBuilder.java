// Stand-in for the host class com.mojang.blaze3d.vertex.BufferBuilder: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

/**
 * Collects vertices until build(). Each vertex is 12 floats: x, y, z, argb, u, v, uv1 (packed),
 * light, overlay, normal x, y, z. Writing after build() throws, as a finished builder is no longer
 * building.
 */
public class BufferBuilder implements VertexConsumer {
    static final int FLOATS = 12;
    private float[] data = new float[FLOATS * 16];
    private int vertices;
    private boolean building = true;

    /**
     * Memory, mode and format are ignored here, so every vertex holds all 12 floats; the game
     * writes only the format's elements into that memory.
     */
    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
    }

    public int vertexCount() { return vertices; }

    /** Null when no vertex was written. */
    public MeshData build() {
        ensureBuilding();
        building = false;
        if (vertices == 0) return null;
        return new MeshData(Arrays.copyOf(data, vertices * FLOATS));
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    private VertexConsumer set(int element, float value) {
        ensureBuilding();
        if (vertices == 0) throw new IllegalStateException("Not filling a vertex");
        data[(vertices - 1) * FLOATS + element] = value;
        return this;
    }

    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        if ((vertices + 1) * FLOATS > data.length) data = Arrays.copyOf(data, data.length * 2);
        int at = vertices++ * FLOATS;
        // Unset elements stay zero, with the colour white; the game instead throws when a vertex
        // misses a format element.
        Arrays.fill(data, at, at + FLOATS, 0f);
        data[at] = x;
        data[at + 1] = y;
        data[at + 2] = z;
        data[at + 3] = Float.intBitsToFloat(-1);
        return this;
    }

    public VertexConsumer setColor(int argb) { return set(3, Float.intBitsToFloat(argb)); }

    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) { return Math.round(Math.max(0f, Math.min(1f, value)) * 255f); }

    public VertexConsumer setUv(float u, float v) {
        set(4, u);
        return set(5, v);
    }

    public VertexConsumer setUv1(int u, int v) { return set(6, Float.intBitsToFloat(u & 0xFFFF | v << 16)); }
    public VertexConsumer setLight(int packedLight) { return set(7, Float.intBitsToFloat(packedLight)); }
    public VertexConsumer setOverlay(int packedOverlay) { return set(8, Float.intBitsToFloat(packedOverlay)); }

    public VertexConsumer setNormal(float x, float y, float z) {
        set(9, x);
        set(10, y);
        return set(11, z);
    }
}
