// Stand-in client: the RenderCommands commands of the stand-in game client (see Main).
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import software.bernie.geckolib.cache.GeckoLibCache;

/**
 * render: draws one frame of every entity of the client level, the local player too, through its
 * registered renderer, seen from the frame's camera, into the client's buffer source, and prints per
 * entity its type, renderer (with its shadow radius), where it is drawn and each render type asked
 * for, with its texture and the vertices written to it.
 */
public final class RenderCommands {
    /**
     * Fixed at 1 here, where the game passes the frame's fraction of a tick; with 1, Mth.lerp(1,
     * xOld, x) gives x, so entities are drawn at their current position and not between their last
     * two ticks.
     */
    private static final float PARTIAL_TICK = 1.0F;

    private RenderCommands() {
    }

    /** Adds a resource pack folder (holding assets/) above the resources already there. */
    public static void addResourcePack(Path dir) {
        Minecraft.getInstance().getResourceManager().addPack(dir);
        GeckoLibCache.reload();
    }

    /** Runs one command; returns false when the command is not one of these. */
    public static boolean run(String name, List<String> args) {
        if (!name.equals("render")) return false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            System.out.println("no level open");
            return true;
        }
        Vec3 eye = frame().getPosition();
        // Every entity is drawn, the local player too, where the game's level renderer leaves out
        // the camera's own entity in first-person view.
        for (Entity entity : minecraft.level.getAllEntities())
            renderEntity(entity, eye);
        return true;
    }

    /** The start of a frame as the game runs it: NeoForge's RenderFrameEvent.Pre, then the camera placed at the local player. */
    public static Camera frame() {
        Minecraft minecraft = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(minecraft.level, minecraft.player, false, false, PARTIAL_TICK);
        return camera;
    }

    private static void renderEntity(Entity entity, Vec3 eye) {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        EntityRenderer<? super Entity> renderer = dispatcher.getRenderer(entity);
        System.out.println("entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId() + " renderer "
                + (renderer == null ? "none" : renderer.getClass().getName() + " shadow " + renderer.shadowRadius()));
        if (renderer == null) return;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.clearCounts();
        try {
            Vec3 at = new Vec3(Mth.lerp(PARTIAL_TICK, entity.xOld, entity.getX()), Mth.lerp(PARTIAL_TICK, entity.yOld, entity.getY()),
                    Mth.lerp(PARTIAL_TICK, entity.zOld, entity.getZ()));
            // The dispatcher draws it at its interpolated position shifted by its renderer's offset.
            Vec3 drawn = at.add(renderer.getRenderOffset(entity, PARTIAL_TICK));
            System.out.println(String.format(Locale.ROOT, "  drawn at %.3f %.3f %.3f", drawn.x, drawn.y, drawn.z));
            // Light is fixed at full brightness, where the game passes the light packed from the
            // level at the entity.
            dispatcher.render(entity, at.x - eye.x, at.y - eye.y, at.z - eye.z, entity.getYRot(), PARTIAL_TICK, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
            buffers.endBatch();
        } catch (RuntimeException e) {
            System.out.println("  render failed: " + e);
            e.printStackTrace();
        }
        printCounts(buffers.counts());
        ApiCommands.printMarkers(entity, buffers.vertices(RenderType.lines()));
    }

    /** Draws a stack in a display context through the item renderer, as held or shown; returns the vertices per render type. */
    public static Map<RenderType, Integer> renderItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack) {
        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.clearCounts();
        minecraft.getItemRenderer().renderStatic(stack, context, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack, buffers, minecraft.level, 0);
        buffers.endBatch();
        return buffers.counts();
    }

    /** One line per render type: name, texture and vertex count. */
    public static void printCounts(Map<RenderType, Integer> counts) {
        counts.forEach((type, vertices) -> System.out.println("  " + type.name() + " " + type.texture() + " " + vertices));
    }
}
