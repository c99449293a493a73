// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterShadersEvent: declares only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.Event;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.client.renderer.ShaderInstance;

/** Shaders registered here are handed straight to their callback. */
public class RegisterShadersEvent extends Event {
    public RegisterShadersEvent() {
    }

    public ResourceProvider getResourceProvider() { return Minecraft.getInstance().getResourceManager(); }

    /**
     * Calls onLoaded at once; NeoForge calls it after the reload.
     */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { onLoaded.accept(shader); }
}
