// Stand-in for the host class com.mojang.blaze3d.vertex.MeshData: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

/** The vertices a finished BufferBuilder holds: 12 floats each (position, colour, uv, light, overlay, normal). */
public class MeshData implements AutoCloseable {
    private float[] vertices;

    public MeshData(float[] vertices) {
        this.vertices = vertices;
    }

    public float[] vertices() {
        if (vertices == null) throw new IllegalStateException("Mesh data already closed");
        return vertices;
    }

    public void close() { vertices = null; }
}
