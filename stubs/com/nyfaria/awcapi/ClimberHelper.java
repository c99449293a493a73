// Stand-in for the host class com.nyfaria.awcapi.ClimberHelper: declares only what the mod uses.
package com.nyfaria.awcapi;

import com.nyfaria.awcapi.entity.ClimberComponent;
import com.nyfaria.awcapi.entity.IAdvancedClimber;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What the climber hooks do. A climber's ground is the solid block face it touches (DOWN on the floor, a
 * horizontal side on a wall, UP on a ceiling). Walking into a wall puts it onto the wall; on a wall or ceiling
 * it moves along the surface without gravity, and walking into the wall climbs it.
 */
public class ClimberHelper {
    /** How close a block face must be to count as touched. */
    private static final double REACH = 0.05;
    private static final Direction[] SEARCH = {Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP};

    /** After a move that a block stopped sideways, the climber takes that block's face as its ground; true then. */
    public static boolean handleMove(IAdvancedClimber climber, MoverType type, Vec3 motion, boolean pre) {
        Mob mob = climber.asMob();
        if (pre || !mob.horizontalCollision) return false;
        Direction wall = null;
        if (Math.abs(motion.x) > 1.0E-7 && touches(mob, motion.x > 0 ? Direction.EAST : Direction.WEST))
            wall = motion.x > 0 ? Direction.EAST : Direction.WEST;
        else if (Math.abs(motion.z) > 1.0E-7 && touches(mob, motion.z > 0 ? Direction.SOUTH : Direction.NORTH))
            wall = motion.z > 0 ? Direction.SOUTH : Direction.NORTH;
        if (wall == null || wall == climber.getClimberComponent().getGroundSide()) return false;
        climber.getClimberComponent().setGroundSide(wall);
        return true;
    }

    /** On a wall or ceiling the climber holds on: it keeps no velocity, so nothing pulls it off. */
    public static void postTravel(IAdvancedClimber climber, Vec3 input) {
        if (climber.getClimberComponent().getGroundSide() != Direction.DOWN) climber.asMob().setDeltaMovement(Vec3.ZERO);
    }

    /** On a wall or ceiling the climber jumps off, away from the surface; on the floor the vanilla jump runs. */
    public static boolean handleJump(IAdvancedClimber climber) {
        ClimberComponent component = climber.getClimberComponent();
        if (component.getGroundSide() == Direction.DOWN) return false;
        climber.asMob().setDeltaMovement(ClimberComponent.normalOf(component.getGroundSide()).scale(0.42));
        component.setGroundSide(Direction.DOWN);
        return true;
    }

    /**
     * On a wall or ceiling the climber moves itself along the surface, pressed onto it: the walking input turns
     * with the yaw as on the floor, and the part of it that points into a wall goes up the wall instead. On the
     * floor it returns false and the vanilla travel runs.
     */
    public static boolean handleTravel(IAdvancedClimber climber, Vec3 input) {
        Direction side = climber.getClimberComponent().getGroundSide();
        if (side == Direction.DOWN) return false;
        Mob mob = climber.asMob();
        Vec3 normal = ClimberComponent.normalOf(side);
        double sin = Math.sin(mob.getYRot() * Mth.DEG_TO_RAD);
        double cos = Math.cos(mob.getYRot() * Mth.DEG_TO_RAD);
        Vec3 walk = new Vec3(input.x * cos - input.z * sin, 0, input.z * cos + input.x * sin).scale(climber.getMovementSpeed());
        double into = -(walk.x * normal.x + walk.y * normal.y + walk.z * normal.z);
        Vec3 along = walk.add(normal.scale(into));
        if (side.getAxis() != Direction.Axis.Y && into > 0) along = along.add(0, into, 0);
        mob.setDeltaMovement(along);
        mob.move(MoverType.SELF, along.subtract(normal.scale(REACH)));
        return true;
    }

    /** The block the climber stands on: on a wall or ceiling, the block it touches on that side. */
    public static BlockPos getAdjustedOnPosition(IAdvancedClimber climber, BlockPos onPosition) {
        Direction side = climber.getClimberComponent().getGroundSide();
        if (side == Direction.DOWN) return onPosition;
        AABB box = climber.asMob().getBoundingBox();
        Vec3 center = box.getCenter();
        double reachX = (box.maxX - box.minX) / 2 + REACH;
        double reachY = (box.maxY - box.minY) / 2 + REACH;
        double reachZ = (box.maxZ - box.minZ) / 2 + REACH;
        return BlockPos.containing(center.x + side.getStepX() * reachX, center.y + side.getStepY() * reachY, center.z + side.getStepZ() * reachZ);
    }

    /**
     * Before the living tick: a climber that no longer touches its ground side takes the first face it touches
     * (the floor first), or the floor when it touches none.
     */
    public static void livingTickClimber(IAdvancedClimber climber) {
        ClimberComponent component = climber.getClimberComponent();
        Mob mob = climber.asMob();
        if (touches(mob, component.getGroundSide())) return;
        Direction found = Direction.DOWN;
        for (Direction side : SEARCH) {
            if (touches(mob, side)) {
                found = side;
                break;
            }
        }
        component.setGroundSide(found);
    }

    /** After the tick: the orientation moves on to the current surface. */
    public static void tickClimber(IAdvancedClimber climber) {
        climber.getClimberComponent().tick();
    }

    /** Whether a solid block face lies within REACH of the mob's box on that side. */
    private static boolean touches(Mob mob, Direction side) {
        AABB probe = mob.getBoundingBox().move(side.getStepX() * REACH, side.getStepY() * REACH, side.getStepZ() * REACH);
        return mob.level().getBlockCollisions(mob, probe).iterator().hasNext();
    }
}
