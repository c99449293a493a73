// Stand-in for the host class net.neoforged.neoforge.registries.DeferredHolder: an entry bound at registration.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    /**
     * Set by DeferredRegister on RegisterEvent; NeoForge's holder looks its value up in the
     * registry.
     */
    void bind(T value) { this.value = value; }

    /** The registered value; asking before registration is an error, as in NeoForge. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }

    @Override
    public R value() { return get(); }

    @Override
    public String toString() { return "DeferredHolder{" + id + "}"; }
}
