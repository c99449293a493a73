// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent: declares only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;

/** Types registered here get their own buffer in RenderBuffers. */
public class RegisterRenderBuffersEvent extends Event {
    public RegisterRenderBuffersEvent() {
    }

    public void registerRenderBuffer(RenderType type) { RenderBuffers.addFixedBuffer(type); }
}
