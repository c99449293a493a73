// Stand-in client: the RenderCommands commands of the stand-in game client (see Main).
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.List;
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
import software.bernie.geckolib.cache.GeckoLibCache;

/**
 * render: draws one frame of every entity of the client level through its registered renderer,
 * seen from the local player, into the client's buffer source, and prints per entity its type,
 * renderer (with its shadow radius) and each render type asked for, with its texture and the
 * vertices written to it.
 */
public final class RenderCommands {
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
        // The start of the frame, where the mod clears its per-frame seat samples.
        net.lanvirel.client.RiderBoneAttachment.beginFrame();
        for (Entity entity : minecraft.level.getAllEntities()) {
            if (entity == minecraft.player) continue;
            renderEntity(entity);
        }
        return true;
    }

    private static void renderEntity(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        EntityRenderer<? super Entity> renderer = dispatcher.getRenderer(entity);
        System.out.println("entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId() + " renderer "
                + (renderer == null ? "none" : renderer.getClass().getName() + " shadow " + renderer.shadowRadius()));
        if (renderer == null) return;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (minecraft.player != null) camera.setPosition(minecraft.player.position());
        // Where the mod's camera join moves a rider's camera to its mount's animated seat.
        Vec3 seatCamera = minecraft.player == null ? null : net.lanvirel.client.RiderBoneAttachment.cameraOffset(minecraft.player, PARTIAL_TICK);
        if (seatCamera != null) camera.setPosition(camera.getPosition().add(seatCamera));
        Vec3 eye = camera.getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.clearCounts();
        try {
            double x = Mth.lerp(PARTIAL_TICK, entity.xOld, entity.getX()) - eye.x;
            double y = Mth.lerp(PARTIAL_TICK, entity.yOld, entity.getY()) - eye.y;
            double z = Mth.lerp(PARTIAL_TICK, entity.zOld, entity.getZ()) - eye.z;
            dispatcher.render(entity, x, y, z, entity.getYRot(), PARTIAL_TICK, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
            buffers.endBatch();
        } catch (RuntimeException e) {
            System.out.println("  render failed: " + e);
            e.printStackTrace();
        }
        printCounts(buffers.counts());
        ApiCommands.printMarkers(entity);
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
