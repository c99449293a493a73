// Stand-in for the host class com.mojang.blaze3d.vertex.MeshData: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

/** The vertices a finished BufferBuilder holds: 12 floats each (position, colour, uv, light, overlay, normal). */
public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private float[] vertices;
    private final int vertexCount;

    public MeshData(VertexFormat.Mode mode, float[] vertices, int vertexCount) {
        this.mode = mode;
        this.vertices = vertices;
        this.vertexCount = vertexCount;
    }

    public VertexFormat.Mode mode() { return mode; }
    public int vertexCount() { return vertexCount; }

    public float[] vertices() {
        if (vertices == null) throw new IllegalStateException("Mesh data already closed");
        return vertices;
    }

    public void close() { vertices = null; }
}
