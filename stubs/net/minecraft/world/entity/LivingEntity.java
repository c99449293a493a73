// Stand-in for the host class net.minecraft.world.entity.LivingEntity: declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A tick runs tick() → aiStep() → travel(Vec3) → move(MoverType, Vec3) where the entity moves itself (the server,
 * or the client for a locally controlled entity); other client copies ease toward the positions the server sent.
 */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeSupplier attributes;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    /** Forward input. */
    public float zza;
    public int hurtTime;
    public int deathTime;
    protected int lerpSteps;
    protected double lerpX;
    protected double lerpY;
    protected double lerpZ;
    protected double lerpYRot;
    protected double lerpXRot;
    protected double lerpYHeadRot;
    protected int lerpHeadSteps;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type);
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public float getScale() { return 1.0F; }
    public boolean isBaby() { return false; }
    public Direction getBedOrientation() { return null; }
    /**
     * Both hands are always empty here; Minecraft returns whatever item the entity holds.
     */
    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }
    public ItemStack getOffhandItem() { return ItemStack.EMPTY; }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        yBodyRot = yHeadRot = yRot;
        super.moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    @Override
    public void lerpHeadTo(float yHeadRot, int steps) {
        lerpYHeadRot = yHeadRot;
        lerpHeadSteps = steps;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isAlive() && !isRemoved()) deathTime++;
        aiStep();
        // The body turns with the entity; the limbs swing with the distance covered this tick.
        yBodyRot = getYRot();
        float moved = (float) Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F);
    }

    public void aiStep() {
        if (lerpSteps > 0) {
            setPos(getX() + (lerpX - getX()) / lerpSteps, getY() + (lerpY - getY()) / lerpSteps, getZ() + (lerpZ - getZ()) / lerpSteps);
            setYRot(getYRot() + Mth.wrapDegrees((float) lerpYRot - getYRot()) / lerpSteps);
            setXRot(getXRot() + (float) (lerpXRot - getXRot()) / lerpSteps);
            lerpSteps--;
        }
        if (lerpHeadSteps > 0) {
            yHeadRot += Mth.wrapDegrees((float) lerpYHeadRot - yHeadRot) / lerpHeadSteps;
            lerpHeadSteps--;
        }
        if (!isControlledByLocalInstance()) return;
        // Only forward input reaches travel; Minecraft passes strafe and vertical input too, as
        // (xxa, yya, zza).
        if (isAlive()) travel(new Vec3(0.0, 0.0, zza));
    }

    /** Gravity, walking input and drag; a climbing entity does not sink. */
    public void travel(Vec3 input) {
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        if (input.lengthSqr() > 1.0E-7) {
            float accel = onGround() ? (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.216F / (friction * friction * friction) : 0.02F;
            double sin = Math.sin(getYRot() * Mth.DEG_TO_RAD);
            double cos = Math.cos(getYRot() * Mth.DEG_TO_RAD);
            // input is not normalized first, unlike Minecraft, which scales inputs longer than 1
            // down to length 1.
            Vec3 along = new Vec3(input.x * cos - input.z * sin, input.y, input.z * cos + input.x * sin).scale(accel);
            setDeltaMovement(getDeltaMovement().add(along));
        }
        Vec3 motion = getDeltaMovement();
        if (onClimbable()) motion = new Vec3(motion.x, Math.max(motion.y, 0.0), motion.z);
        move(MoverType.SELF, motion);
        motion = getDeltaMovement();
        double gravity = onClimbable() ? 0.0 : 0.08;
        setDeltaMovement(motion.x * friction, (motion.y - gravity) * 0.98, motion.z * friction);
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Always 0.42 here; Minecraft scales the jump by the block's jump factor and jump boost,
        // and adds a forward push when sprinting.
        setDeltaMovement(motion.x, 0.42, motion.z);
    }

    /** No ladders exist in the stand-in world. */
    public boolean onClimbable() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
    }
}
