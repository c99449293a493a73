// Stand-in client: the ItemCommands commands of the stand-in game client (see Main).
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.extras.ExtraOrientedParticle;
import net.lanvirel.network.RenderEventData;
import net.lanvirel.network.RenderEventMessage;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * give &lt;item&gt; [{custom data}] [foil] [offhand] · item &lt;display context&gt; · particle &lt;type&gt; x y z [yaw pitch roll]
 * · renderevent &lt;screen effect|none&gt; [ARGB hex tint] · waypoint &lt;1|2&gt; · seat
 */
public final class ItemCommands {
    private ItemCommands() {
    }

    /** Runs one command; returns false when the command is not one of these. */
    public static boolean run(String name, List<String> args) {
        switch (name) {
            case "give" -> give(args);
            case "item" -> item(args);
            case "particle" -> particle(args);
            case "renderevent" -> renderEvent(args);
            case "waypoint" -> waypoint(args);
            case "seat" -> seat();
            default -> {
                return false;
            }
        }
        return true;
    }

    private static ResourceLocation id(String name) {
        String namespace = StandInLoader.modId() == null ? "minecraft" : StandInLoader.modId();
        return ResourceLocation.parse(name.contains(":") ? name : namespace + ":" + name);
    }

    /** Puts a stack into the player's hand, on the server and in its client copy. */
    public static void give(List<String> args) {
        if (args.isEmpty()) throw new IllegalArgumentException("usage: give <item> [{custom data}] [foil] [offhand]");
        ResourceLocation id = id(args.get(0));
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) throw new IllegalArgumentException("unknown item: " + id);
        InteractionHand hand = args.contains("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        for (Player player : new Player[] {WorldCommands.serverPlayer(), Minecraft.getInstance().player}) {
            ItemStack stack = new ItemStack(item);
            for (String arg : args.subList(1, args.size())) {
                if (arg.startsWith("{")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(TagParser.parseTag(arg)));
                else if (arg.equals("foil")) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
            player.setItemInHand(hand, stack);
        }
        System.out.println("gave " + id + " " + WorldCommands.serverPlayer().getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                + (args.contains("foil") ? " foil" : "") + " to " + hand);
    }

    /** Draws the client player's main-hand stack in a display context, printing what was drawn like render does. */
    private static void item(List<String> args) {
        ItemDisplayContext context = ItemDisplayContext.valueOf(args.isEmpty() ? "GUI" : args.get(0).toUpperCase(Locale.ROOT));
        ItemStack stack = Minecraft.getInstance().player.getMainHandItem();
        if (stack.isEmpty()) throw new IllegalArgumentException("the player holds nothing");
        BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(stack.getItem()).getCustomRenderer();
        System.out.println("item " + stack.getItem() + " in " + context + " renderer " + (renderer == null ? "item model" : renderer.getClass().getName()));
        Map<RenderType, Integer> counts = RenderCommands.renderItem(stack, context, new PoseStack());
        RenderCommands.printCounts(counts);
    }

    /** Spawns a particle in front of the camera and ticks it through its life, drawing it each tick. */
    private static void particle(List<String> args) {
        if (args.size() < 4) throw new IllegalArgumentException("usage: particle <type> x y z [yaw pitch roll]");
        ResourceLocation id = id(args.get(0));
        if (!(BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof ParticleOptions options)) throw new IllegalArgumentException("unknown particle: " + id);
        Minecraft minecraft = Minecraft.getInstance();
        Particle particle = minecraft.particleEngine.createParticle(options, Double.parseDouble(args.get(1)), Double.parseDouble(args.get(2)),
                Double.parseDouble(args.get(3)), 0, 0, 0);
        if (particle == null) throw new IllegalArgumentException("no provider for " + id);
        if (args.size() >= 7 && particle instanceof ExtraOrientedParticle.Facing facing)
            facing.extraTriggersSetFacing(Float.parseFloat(args.get(4)), Float.parseFloat(args.get(5)), Float.parseFloat(args.get(6)));
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (minecraft.player != null) camera.setPosition(minecraft.player.position());
        System.out.println("particle " + id + " " + particle.getClass().getName() + " type " + particle.getRenderType() + " lifetime " + particle.getLifetime()
                + (particle instanceof TextureSheetParticle sheet ? " sprite " + sheet.getSprite().contents() : ""));
        while (particle.isAlive()) {
            BufferBuilder buffer = particle.getRenderType().begin(Tesselator.getInstance(), minecraft.getTextureManager());
            particle.render(buffer, camera, 0.0F);
            System.out.println(String.format(Locale.ROOT, "  age %d alpha %.3f size %.3f vertices %d", particle.getAge(), particle.getAlpha(),
                    particle instanceof SingleQuadParticle quad ? quad.getQuadSize(0.0F) : 0.0F, buffer.vertexCount()));
            MeshData mesh = buffer.build();
            if (mesh != null) mesh.close();
            minecraft.particleEngine.tick();
        }
        System.out.println("  removed at age " + particle.getAge());
    }

    /** The server sends a render event to the player; prints the client's screen effect and draw tint after it. */
    private static void renderEvent(List<String> args) {
        String effect = args.isEmpty() ? "none" : args.get(0);
        int tint = args.size() > 1 ? (int) Long.parseLong(args.get(1), 16) : 0xFFFFFFFF;
        ServerPlayer player = WorldCommands.serverPlayer();
        PacketDistributor.sendToPlayer(player, new RenderEventMessage(new RenderEventData(effect, tint)));
        PostChain chain = Minecraft.getInstance().gameRenderer.currentEffect();
        System.out.println("screen effect " + (chain == null ? "none" : chain.getName()) + " draw tint " + String.format("%08X", EntityTint.draw));
    }

    /** Presses the key of a waypoint key mapping, as a player does; the client tick that follows handles the click. */
    private static void waypoint(List<String> args) {
        String name = "key." + StandInLoader.modId() + ".waypoint_" + (args.isEmpty() ? "1" : args.get(0));
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping == null) throw new IllegalArgumentException("no key mapping " + name);
        KeyMapping.click(mapping.keyCode());
        Minecraft.getInstance().tick();
        System.out.println("player at " + format(WorldCommands.serverPlayer().position()) + " on the server, "
                + format(Minecraft.getInstance().player.position()) + " on the client");
    }

    /** The local rider's seat: where a frame draws it and puts the camera on the client, its height above the mount on the server. */
    private static void seat() {
        Player local = Minecraft.getInstance().player;
        ServerPlayer server = WorldCommands.serverPlayer();
        Vec3 camera = RenderCommands.frame().getPosition();
        Vec3 offset = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(local).getRenderOffset(local, 1.0F);
        Entity mount = server.getVehicle();
        System.out.println("seat rider at " + format(local.position()) + " render offset " + format(offset) + " camera at " + format(camera)
                + " server height above mount " + (mount == null ? "none" : String.format(Locale.ROOT, "%.3f", server.getY() - mount.getY())));
    }

    private static String format(Vec3 v) {
        return v == null ? "none" : String.format(Locale.ROOT, "%.3f %.3f %.3f", v.x, v.y, v.z);
    }
}
