// Stand-in for the host class net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: declares only what the mod uses.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
