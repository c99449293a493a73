// Stand-in for the host class net.minecraft.core.Holder: declares only what the mod uses.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /** A holder of a fixed value. */
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
