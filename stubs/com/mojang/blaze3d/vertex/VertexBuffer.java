// Stand-in for the host class com.mojang.blaze3d.vertex.VertexBuffer: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import net.minecraft.client.renderer.ShaderInstance;

/** A GPU vertex buffer in the game. With no GPU it keeps the uploaded vertex count and the binding. */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(VertexBuffer.Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        if (closed) throw new IllegalStateException("Vertex buffer closed");
        bound = this;
    }

    public static void unbind() { bound = null; }

    public static VertexBuffer bound() { return bound; }

    public void upload(MeshData mesh) {
        if (bound != this) throw new IllegalStateException("Vertex buffer not bound");
        vertexCount = mesh == null ? 0 : mesh.vertexCount();
        if (mesh != null) mesh.close();
    }

    public int vertexCount() { return vertexCount; }

    /** There is no GPU to draw on. */
    public void draw() { }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { draw(); }

    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC, DYNAMIC;
    }
}
