// Stand-in for the host class net.minecraft.client.renderer.PostChain: declares only what the mod uses.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A loaded screen effect; its name is the id it was loaded from. */
public class PostChain {
    private final String name;

    public PostChain(ResourceLocation id) {
        this.name = id.toString();
    }

    public String getName() { return name; }
}
