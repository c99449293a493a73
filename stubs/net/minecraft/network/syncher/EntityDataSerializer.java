// Stand-in for the host class net.minecraft.network.syncher.EntityDataSerializer: how a synced value is copied.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** The copy the other side receives; immutable values are shared. */
    default T copy(T value) { return value; }
}
