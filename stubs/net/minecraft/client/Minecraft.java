// Stand-in for the host class net.minecraft.client.Minecraft: declares only what the mod uses.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: its level and player (set when a level is opened), resources, buffers and renderers.
 * The thread that first asks for it is the client thread.
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    /** The open screen; null while playing. */
    public Screen screen;
    public GameRenderer gameRenderer;
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    private final Thread gameThread = Thread.currentThread();
    private final MultiPackResourceManager resourceManager = new MultiPackResourceManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final TextureManager textureManager = new TextureManager();

    private Minecraft() {
        this.gameRenderer = new GameRenderer(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer);
    }

    /**
     * Built on the first call here; in the game, Minecraft is built once at startup by its Main,
     * and getInstance only returns it.
     */
    public static Minecraft getInstance() {
        Minecraft current = instance;
        if (current == null) {
            synchronized (Minecraft.class) {
                if (instance == null) instance = new Minecraft();
                current = instance;
            }
        }
        return current;
    }

    /** One client tick: the level ticks, then NeoForge's ClientTickEvent.Post is posted. */
    public void tick() {
        // Only the level ticks and only the Post event is posted; the game's tick also posts
        // ClientTickEvent.Pre first and runs input, screens and renderers.
        if (level != null) level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public TextureManager getTextureManager() { return textureManager; }
    /** The stand-in game is never paused. */
    public boolean isPaused() { return false; }
    public MultiPackResourceManager getResourceManager() { return resourceManager; }
}
