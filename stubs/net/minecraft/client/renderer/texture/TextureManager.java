// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager: declares only what the mod uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** The textures registered by location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /**
     * A replaced texture is not closed, unlike Minecraft.
     */
    public void register(ResourceLocation id, AbstractTexture texture) { textures.put(id, texture); }
}
