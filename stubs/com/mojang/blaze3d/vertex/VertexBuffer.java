// Stand-in for the host class com.mojang.blaze3d.vertex.VertexBuffer: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import net.minecraft.client.renderer.ShaderInstance;

/** A GPU vertex buffer in the game. With no GPU it keeps only the binding. */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private boolean closed;

    public VertexBuffer(VertexBuffer.Usage usage) {
    }

    public void bind() {
        if (closed) throw new IllegalStateException("Vertex buffer closed");
        bound = this;
    }

    public static void unbind() { bound = null; }

    public void upload(MeshData mesh) {
        if (bound != this) throw new IllegalStateException("Vertex buffer not bound");
        if (mesh != null) mesh.close();
    }

    /** There is no GPU to draw on. */
    public void draw() { }

    /**
     * Ignores its arguments here; the game sets the matrices as shader uniforms and draws with
     * that shader.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { draw(); }

    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC;
    }
}
