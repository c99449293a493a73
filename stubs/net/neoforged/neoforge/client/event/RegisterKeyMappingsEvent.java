// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: declares only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Fired on the mod bus; mappings registered here join the game's controls. */
public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) { KeyMapping.register(mapping); }
}
