// Stand-in for the host class net.minecraft.server.level.ServerLevel: the server's world, tracked by one client.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Does what entity tracking does in single player: each entity added here gets a copy in the client level
 * under the same id, with its synced data; changes of data, riding, position (with onGround) and motion are sent to it.
 */
public class ServerLevel extends Level {
    private final Level client;
    private final Map<Integer, Sent> sent = new HashMap<>();

    private record Sent(Vec3 position, float yRot, float xRot, boolean onGround, float yHeadRot, Vec3 motion) {}

    public ServerLevel(Map<BlockPos, BlockState> blocks, Level client) {
        super(false, blocks);
        this.client = client;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        if (client.getEntity(entity.getId()) == null) {
            Entity copy = entity.getType().create(client);
            if (copy != null) addClientCopy(entity, copy);
        }
        return true;
    }

    /** Puts the client's object for a server entity into the client level (the host does this for players). */
    public void addClientCopy(Entity entity, Entity copy) {
        copy.setId(entity.getId());
        copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        if (entity instanceof LivingEntity living) copy.setYHeadRot(living.yHeadRot);
        copy.setDeltaMovement(entity.getDeltaMovement());
        entity.getEntityData().copyAllTo(copy.getEntityData());
        client.addFreshEntity(copy);
        sent.put(entity.getId(), snapshot(entity));
        Entity vehicle = entity.getVehicle() == null ? null : client.getEntity(entity.getVehicle().getId());
        if (vehicle != null) copy.startRiding(vehicle, true);
    }

    public Entity getEntity(UUID uuid) {
        return getAllEntities().stream().filter(entity -> entity.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    private Entity copyOf(Entity entity) { return client.getEntity(entity.getId()); }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        sent.remove(entity.getId());
        Entity copy = copyOf(entity);
        if (copy != null && !copy.isRemoved()) copy.discard();
    }

    @Override
    public void entityDataChanged(Entity entity, EntityDataAccessor<?> accessor) {
        Entity copy = copyOf(entity);
        if (copy != null) entity.getEntityData().copyTo(copy.getEntityData(), accessor);
    }

    @Override
    public void ridingChanged(Entity rider) {
        Entity copy = copyOf(rider);
        if (copy == null) return;
        Entity vehicle = rider.getVehicle() == null ? null : copyOf(rider.getVehicle());
        if (vehicle == null) copy.stopRiding();
        else if (copy.getVehicle() != vehicle) copy.startRiding(vehicle, true);
    }

    @Override
    public void positionChanged(Entity entity) {
        Entity copy = copyOf(entity);
        if (copy == null) return;
        copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        sent.put(entity.getId(), snapshot(entity));
    }

    /** Ticks the entities, then sends what moved: positions ease in over 3 ticks, motion is set at once. */
    @Override
    public void tick() {
        super.tick();
        for (Entity entity : getAllEntities()) {
            Entity copy = copyOf(entity);
            if (copy == null) continue;
            Sent now = snapshot(entity);
            Sent last = sent.put(entity.getId(), now);
            // The client moves its own player and what that player steers.
            if (copy.isControlledByLocalInstance()) continue;
            if (last == null || !now.position().equals(last.position()) || now.yRot() != last.yRot() || now.xRot() != last.xRot()
                    || now.onGround() != last.onGround()) {
                copy.lerpTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot(), 3);
                // A move carries whether the entity stands on the ground.
                copy.setOnGround(entity.onGround());
            }
            if (last == null || now.yHeadRot() != last.yHeadRot()) copy.lerpHeadTo(now.yHeadRot(), 3);
            if (last == null || !now.motion().equals(last.motion())) {
                Vec3 motion = entity.getDeltaMovement();
                copy.lerpMotion(motion.x, motion.y, motion.z);
            }
        }
    }

    private static Sent snapshot(Entity entity) {
        return new Sent(entity.position(), entity.getYRot(), entity.getXRot(), entity.onGround(), entity.getYHeadRot(), entity.getDeltaMovement());
    }
}
