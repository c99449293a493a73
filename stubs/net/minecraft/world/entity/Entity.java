// Stand-in for the host class net.minecraft.world.entity.Entity: declares only what the mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Position, previous position, rotations, motion with block collision, passengers, synced data, NBT and
 * attachments. The level ticks it: old values are stored, tickCount counts up, then tick() runs.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final EntityDataAccessor<Boolean> DATA_INVISIBLE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);

    private final EntityType<?> type;
    protected final Level level;
    protected final SynchedEntityData entityData;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    public double xOld;
    public double yOld;
    public double zOld;
    public double xo;
    public double yo;
    public double zo;
    public float xRotO;
    public int tickCount;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private boolean onGround;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private int remainingFireTicks;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_INVISIBLE, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public SynchedEntityData getEntityData() { return entityData; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        // The server side hands each change on to the client copy.
        level.entityDataChanged(this, accessor);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /** Unlike the id, it is saved and stays when the entity is loaded again. */
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    /** The registries saved items are read against; the stand-in has one set for every level. */
    public RegistryAccess registryAccess() { return REGISTRIES; }
    private static final RegistryAccess REGISTRIES = new RegistryAccess() {};

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    /** Places the entity and makes the old values match, so nothing interpolates from the last spot. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /** Moves there at once; the server side moves the client copy too. */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
        level.positionChanged(this);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90, Math.min(90, xRot)); }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) {}

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    /** Velocity sent by the server. */
    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }

    /** Position sent by the server; living entities ease toward it. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void lerpHeadTo(float yHeadRot, int steps) { setYHeadRot(yHeadRot); }

    public float getBbHeight() { return type.getHeight(); }

    private AABB makeBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public AABB getBoundingBox() { return bb; }

    public Pose getPose() { return Pose.STANDING; }
    public float getEyeHeight(Pose pose) { return getBbHeight() * 0.85F; }

    public boolean isInvisible() { return entityData.get(DATA_INVISIBLE); }
    public void setInvisible(boolean invisible) { entityData.set(DATA_INVISIBLE, invisible); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }

    /** Removes the entity from its level (and, on the server, the client copy). */
    public void discard() {
        removed = true;
        stopRiding();
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
        level.removeEntity(this);
    }

    // Riding.
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /** Mounts the vehicle; the server side makes the client copies ride as well. */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        for (Entity above = vehicle.vehicle; above != null; above = above.vehicle)
            if (above == this) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        level.ridingChanged(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
        level.ridingChanged(this);
    }

    /** A player passenger steers; without one the server moves the entity. */
    public boolean isControlledByLocalInstance() {
        if (getFirstPassenger() instanceof Player player) return player.isLocalPlayer();
        return !level.isClientSide();
    }

    public boolean shouldRiderSit() { return true; }

    /** Puts the passenger on top of this entity. */
    public void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY() + getBbHeight(), getZ());
    }

    /** A passenger's tick: it keeps its seat. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // Ticking and movement.
    public void tick() {}

    /** Moves by the motion as far as blocks allow, recording which way it was stopped. */
    public void move(MoverType type, Vec3 motion) {
        Vec3 allowed = collide(motion);
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean stopX = !same(motion.x, allowed.x);
        boolean stopZ = !same(motion.z, allowed.z);
        horizontalCollision = stopX || stopZ;
        verticalCollision = motion.y != allowed.y;
        onGround = verticalCollision && motion.y < 0;
        if (horizontalCollision || verticalCollision)
            setDeltaMovement(stopX ? 0 : deltaMovement.x, verticalCollision ? 0 : deltaMovement.y, stopZ ? 0 : deltaMovement.z);
    }

    private static boolean same(double a, double b) { return Math.abs(a - b) < 1.0E-5; }

    private Vec3 collide(Vec3 motion) {
        AABB box = getBoundingBox();
        Iterable<VoxelShape> shapes = level.getBlockCollisions(this, box.expandTowards(motion.x, motion.y, motion.z));
        double dy = Shapes.collide(Direction.Axis.Y, box, shapes, motion.y);
        box = box.move(0, dy, 0);
        double dx;
        double dz;
        if (Math.abs(motion.x) < Math.abs(motion.z)) {
            dz = Shapes.collide(Direction.Axis.Z, box, shapes, motion.z);
            dx = Shapes.collide(Direction.Axis.X, box.move(0, 0, dz), shapes, motion.x);
        } else {
            dx = Shapes.collide(Direction.Axis.X, box, shapes, motion.x);
            dz = Shapes.collide(Direction.Axis.Z, box.move(dx, 0, 0), shapes, motion.z);
        }
        return new Vec3(dx, dy, dz);
    }

    /** The block the entity stands on. */
    public BlockPos getOnPos() { return BlockPos.containing(getX(), getY() - 0.2, getZ()); }

    /** Ticks the entity still burns for (set by fire aspect). */
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    // NBT.
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        if (isInvisible()) tag.putBoolean("Invisible", true);
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads what the tag holds; absent keys keep the current values. */
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("Invisible", Tag.TAG_ANY_NUMERIC)) setInvisible(tag.getBoolean("Invisible"));
        readAdditionalSaveData(tag);
    }

    /** The attachment's value, created from the type's default on first use. */
    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> attachment = type.get();
        return (T) attachments.computeIfAbsent(attachment, key -> attachment.createDefault());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + String.format(java.util.Locale.ROOT, "[%.2f, %.2f, %.2f]", getX(), getY(), getZ());
    }
}
