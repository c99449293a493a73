// Stand-in for the host class net.neoforged.neoforge.registries.RegisterEvent: posted once on the mod bus.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Registration time: each DeferredRegister puts its entries into their registry on this event. */
public class RegisterEvent extends Event {
    public RegisterEvent() {}

    public <T> T register(Registry<T> registry, ResourceLocation id, Supplier<? extends T> value) {
        return ((MappedRegistry<T>) registry).register(id, value.get());
    }
}
