// Stand-in for the host class net.neoforged.neoforge.client.event.RenderFrameEvent: declares only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each frame the client renders. */
public abstract class RenderFrameEvent extends Event {
    /** Posted at the start of the frame, before anything is drawn. */
    public static class Pre extends RenderFrameEvent {
    }
}
