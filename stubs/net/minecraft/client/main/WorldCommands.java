// Stand-in client: the WorldCommands commands of the stand-in game client (see Main).
package net.minecraft.client.main;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLoader;

/**
 * summon &lt;type&gt; [x y z] [{NBT}] · tick [n] · setblock x y z [stone|air] · ride &lt;mount id&gt; · reload
 */
public final class WorldCommands {
    private static ServerLevel server;
    private static ClientLevel client;
    private static ServerPlayer serverPlayer;

    private WorldCommands() {
    }

    /** Opens the server and client level with the local player. */
    public static void openLevel() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        client = new ClientLevel(blocks);
        server = new ServerLevel(blocks, client);
        serverPlayer = new ServerPlayer(server);
        serverPlayer.moveTo(0, 0, 0, 0, 0);
        server.addFreshEntity(serverPlayer);
        LocalPlayer player = new LocalPlayer(client);
        server.addClientCopy(serverPlayer, player);
        Minecraft.getInstance().level = client;
        Minecraft.getInstance().player = player;
    }

    public static ServerLevel serverLevel() { return server; }

    public static ClientLevel clientLevel() { return client; }

    public static ServerPlayer serverPlayer() { return serverPlayer; }

    /** Runs one command; returns false when the command is not one of these. */
    public static boolean run(String name, List<String> args) {
        switch (name) {
            case "summon" -> summon(args);
            case "tick" -> tick(args.isEmpty() ? 1 : Integer.parseInt(args.get(0)));
            case "setblock" -> setblock(args);
            case "ride" -> ride(args);
            case "reload" -> reload();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Creates the entity on the server (the client gets its copy), applies the NBT, then places it. */
    public static Entity summon(List<String> args) {
        if (args.isEmpty()) throw new IllegalArgumentException("usage: summon <type> [x y z] [{NBT}]");
        String typeName = args.get(0);
        String namespace = StandInLoader.modId() == null ? "minecraft" : StandInLoader.modId();
        ResourceLocation id = ResourceLocation.parse(typeName.contains(":") ? typeName : namespace + ":" + typeName);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type == null || type == EntityType.PLAYER ? null : type.create(server);
        if (entity == null) throw new IllegalArgumentException("unknown entity type: " + id);
        int next = 1;
        double x = 0, y = 0, z = 0;
        if (args.size() >= 4 && !args.get(1).startsWith("{")) {
            x = Double.parseDouble(args.get(1));
            y = Double.parseDouble(args.get(2));
            z = Double.parseDouble(args.get(3));
            next = 4;
        }
        if (args.size() > next) entity.load(TagParser.parseTag(args.get(next)));
        entity.moveTo(x, y, z, entity.getYRot(), entity.getXRot());
        server.addFreshEntity(entity);
        System.out.println("summoned " + id + " #" + entity.getId() + " at " + position(entity));
        return entity;
    }

    /** Each tick the server level ticks and sends its changes, then the client ticks. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            Minecraft.getInstance().tick();
        }
        for (Entity entity : client.getAllEntities())
            if (!(entity instanceof Player)) System.out.println(describe(entity));
    }

    private static void setblock(List<String> args) {
        if (args.size() < 3) throw new IllegalArgumentException("usage: setblock x y z [stone|air]");
        BlockPos pos = new BlockPos(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)));
        // Any fourth word other than "air", or none at all, places stone here, unlike vanilla
        // /setblock, which requires a block argument and accepts any block.
        boolean air = args.size() > 3 && args.get(3).equals("air");
        server.setBlock(pos, (air ? Blocks.AIR : Blocks.STONE).defaultBlockState(), 3);
        System.out.println("set " + (air ? "air" : "stone") + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /** The player mounts the server entity with this id. */
    private static void ride(List<String> args) {
        Entity mount = args.isEmpty() ? null : server.getEntity(Integer.parseInt(args.get(0)));
        if (mount == null || !serverPlayer.startRiding(mount, true)) throw new IllegalArgumentException("cannot ride " + args);
        System.out.println("player #" + serverPlayer.getId() + " rides " + mount.getType() + " #" + mount.getId());
    }

    /** As when a chunk unloads and loads again: each entity but the players is saved, then all are removed and loaded under new ids. */
    private static void reload() {
        Map<Entity, CompoundTag> saved = new LinkedHashMap<>();
        for (Entity entity : server.getAllEntities())
            if (!(entity instanceof Player)) saved.put(entity, entity.saveWithoutId(new CompoundTag()));
        saved.keySet().forEach(Entity::discard);
        saved.forEach((entity, tag) -> {
            Entity loaded = entity.getType().create(server);
            loaded.load(tag);
            loaded.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            server.addFreshEntity(loaded);
            System.out.println("reloaded " + entity.getType() + " #" + entity.getId() + " as #" + loaded.getId());
        });
    }

    /** Type, id, position, tickCount and the texture/state the entity saves. */
    private static String describe(Entity entity) {
        StringBuilder line = new StringBuilder().append(entity.getType()).append(" #").append(entity.getId())
                .append(" at ").append(position(entity)).append(" tickCount ").append(entity.tickCount);
        CompoundTag saved = entity.saveWithoutId(new CompoundTag());
        for (String key : List.of("Texture", "ModelProfile", "Animation"))
            if (!saved.getString(key).isEmpty()) line.append(' ').append(key).append('=').append(saved.get(key).getAsString());
        return line.toString();
    }

    private static String position(Entity entity) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", entity.getX(), entity.getY(), entity.getZ());
    }
}
