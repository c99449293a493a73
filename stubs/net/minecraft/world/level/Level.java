// Stand-in for the host class net.minecraft.world.level.Level: declares only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * A flat world: solid stone below y = 0 and whatever blocks were set, plus the entities by id. The server and
 * the client level share one block map, as if chunks were synced.
 */
public abstract class Level implements LevelAccessor {
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    protected Level(boolean clientSide, Map<BlockPos, BlockState> blocks) {
        this.clientSide = clientSide;
        this.blocks = blocks;
    }

    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }

    public Entity getEntity(int id) { return entities.get(id); }

    /** The entities in the order they were added. */
    public List<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this || entities.containsKey(entity.getId())) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Called by Entity.discard. */
    public void removeEntity(Entity entity) { entities.remove(entity.getId(), entity); }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        return (pos.getY() < 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    /** One unit cube per solid block overlapping the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.floor(box.maxX);
        int minY = (int) Math.floor(box.minY), maxY = (int) Math.floor(box.maxY);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.floor(box.maxZ);
        AABB unit = new AABB(0, 0, 0, 1, 1, 1);
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().isSolid() && unit.move(x, y, z).intersects(box))
                        shapes.add(Shapes.block().move(x, y, z));
        return shapes;
    }

    /** One game tick: every entity that rides nothing ticks, and then its passengers. */
    public void tick() {
        gameTime++;
        for (Entity entity : getAllEntities())
            if (!entity.isPassenger()) tickEntity(entity);
    }

    private void tickEntity(Entity entity) {
        if (entity.isRemoved()) return;
        entity.setOldPosAndRot();
        entity.tickCount++;
        // NeoForge posts Pre before the entity's own tick.
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
        if (entity.isPassenger()) entity.rideTick();
        else entity.tick();
        for (Entity passenger : entity.getPassengers()) tickEntity(passenger);
    }

    /** Told when a synced value of one of its entities changed. */
    public void entityDataChanged(Entity entity, EntityDataAccessor<?> accessor) {}

    /** Told when an entity mounted or left a vehicle. */
    public void ridingChanged(Entity rider) {}

    /** Told when an entity was moved outside its own tick (a teleport). */
    public void positionChanged(Entity entity) {}
}
