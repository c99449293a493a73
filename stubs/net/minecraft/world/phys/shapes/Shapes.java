// Stand-in for the host class net.minecraft.world.phys.shapes.Shapes: declares only what the mod uses.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1))) {};

    public static VoxelShape block() { return BLOCK; }

    /**
     * How far the box may move along the axis, up to the desired distance, before it touches one of the shapes.
     * Shapes the box already overlaps do not stop it.
     */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double desired) {
        for (VoxelShape shape : shapes) {
            for (AABB other : shape.toAabbs()) {
                if (Math.abs(desired) < 1.0E-7) return 0;
                desired = clip(axis, box, other, desired);
            }
        }
        return desired;
    }

    private static double clip(Direction.Axis axis, AABB box, AABB other, double desired) {
        boolean overlapX = box.maxX > other.minX + 1.0E-7 && box.minX < other.maxX - 1.0E-7;
        boolean overlapY = box.maxY > other.minY + 1.0E-7 && box.minY < other.maxY - 1.0E-7;
        boolean overlapZ = box.maxZ > other.minZ + 1.0E-7 && box.minZ < other.maxZ - 1.0E-7;
        double low, high, otherLow, otherHigh;
        switch (axis) {
            case X -> {
                if (!overlapY || !overlapZ) return desired;
                low = box.minX; high = box.maxX; otherLow = other.minX; otherHigh = other.maxX;
            }
            case Y -> {
                if (!overlapX || !overlapZ) return desired;
                low = box.minY; high = box.maxY; otherLow = other.minY; otherHigh = other.maxY;
            }
            default -> {
                if (!overlapX || !overlapY) return desired;
                low = box.minZ; high = box.maxZ; otherLow = other.minZ; otherHigh = other.maxZ;
            }
        }
        if (desired > 0 && high <= otherLow + 1.0E-7) return Math.min(desired, otherLow - high);
        if (desired < 0 && low >= otherHigh - 1.0E-7) return Math.max(desired, otherHigh - low);
        return desired;
    }
}
