// Stand-in for the host class net.neoforged.neoforge.client.event.ClientTickEvent: declares only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Posted at the end of the client tick. */
    public static class Post extends ClientTickEvent {
    }
}
