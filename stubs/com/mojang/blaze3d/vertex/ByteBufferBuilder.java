// Stand-in for the host class com.mojang.blaze3d.vertex.ByteBufferBuilder: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

/** Off-heap memory in the game; here BufferBuilder keeps its own arrays, so this only tracks being closed. */
public class ByteBufferBuilder implements AutoCloseable {
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
    }

    public boolean isClosed() { return closed; }
    public void close() { closed = true; }
}
