// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager: declares only what the mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Textures by location, their pixels read from the resources when first asked for (null when missing or unreadable). */
public class TextureManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, NativeImage> loaded = new HashMap<>();

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

    public NativeImage getPixels(ResourceLocation texture) {
        return loaded.computeIfAbsent(texture, id -> resources.getResource(id).map(resource -> {
            try (InputStream stream = resource.open()) {
                return NativeImage.read(stream);
            } catch (IOException e) {
                return null;
            }
        }).orElse(null));
    }

    public void release(ResourceLocation texture) {
        NativeImage image = loaded.remove(texture);
        if (image != null) image.close();
    }

    /** Registers a texture under an id; a dynamic texture's pixels become that id's pixels. */
    public void register(ResourceLocation id, AbstractTexture texture) {
        release(id);
        if (texture instanceof DynamicTexture dynamic && dynamic.getPixels() != null) loaded.put(id, dynamic.getPixels());
    }
}
