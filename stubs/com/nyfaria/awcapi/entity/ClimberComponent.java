// Stand-in for the host class com.nyfaria.awcapi.entity.ClimberComponent: declares only what the mod uses.
package com.nyfaria.awcapi.entity;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * A climber's surface state: the side its ground is on (DOWN on the floor, a horizontal side on a wall, UP on a
 * ceiling) and the surface normal at the last two ticks, so it can be drawn in between.
 */
public class ClimberComponent {
    private Direction groundSide = Direction.DOWN;
    private Vec3 normal = normalOf(Direction.DOWN);
    private Vec3 prevNormal = normal;

    public ClimberComponent(Mob mob) {
    }

    public Direction getGroundSide() { return groundSide; }

    public void setGroundSide(Direction side) { this.groundSide = side; }

    /** Once per tick: the drawn normal moves on to the normal of the current ground side. */
    public void tick() {
        prevNormal = normal;
        normal = normalOf(groundSide);
    }

    /** The normal between the last two ticks; halfway round a corner it is the normalised mean. */
    public Vec3 getNormal(float partialTick) {
        Vec3 mixed = prevNormal.add(normal.subtract(prevNormal).scale(partialTick));
        double length = Math.sqrt(mixed.lengthSqr());
        return length < 1.0E-6 ? normal : mixed.scale(1.0 / length);
    }

    /** The surface normal points away from the ground side. */
    public static Vec3 normalOf(Direction groundSide) {
        return new Vec3(-groundSide.getStepX(), -groundSide.getStepY(), -groundSide.getStepZ());
    }

    public void writeToNbt(CompoundTag tag) {
        tag.putString("GroundSide", groundSide.getName());
    }

    /** A missing or unknown side leaves the component as it is. */
    public void readFromNbt(CompoundTag tag) {
        Direction side = Direction.byName(tag.getString("GroundSide"));
        if (side == null) return;
        groundSide = side;
        normal = prevNormal = normalOf(side);
    }
}
