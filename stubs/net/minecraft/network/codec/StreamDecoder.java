// Stand-in for the host class net.minecraft.network.codec.StreamDecoder: declares only what the mod uses.
package net.minecraft.network.codec;

public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
