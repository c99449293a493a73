// Stand-in for the host class com.mojang.blaze3d.vertex.ByteBufferBuilder: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

/** Off-heap memory in the game; here BufferBuilder keeps its own arrays, so this holds nothing. */
public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    public void close() { }
}
