// Stand-in for the host class net.minecraft.network.codec.StreamEncoder: declares only what the mod uses.
package net.minecraft.network.codec;

public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
