// Stand-in for the host class net.minecraft.client.renderer.GameRenderer: declares only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.logging.LogUtils;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;

/** Keeps the camera and the active screen effect, which loads by id once its resource is found. */
public class GameRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }

    public PostChain currentEffect() { return postEffect; }

    public void loadEffect(ResourceLocation id) {
        shutdownEffect();
        if (minecraft.getResourceManager().getResource(id).isEmpty()) {
            LOGGER.warn("Failed to load shader: {}", id);
            return;
        }
        // Only the resource's presence is checked, and nothing in it is read, unlike Minecraft,
        // which builds the chain's passes.
        postEffect = new PostChain(id);
    }

    public void shutdownEffect() { postEffect = null; }
}
