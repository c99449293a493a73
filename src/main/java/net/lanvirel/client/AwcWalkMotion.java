package net.lanvirel.client;

/** Decides whether a motion counts as walking along a surface. */
public final class AwcWalkMotion {

    private AwcWalkMotion() {}

    /** Removes the motion component along the given normal before deciding whether it is moving. */
    public static boolean moving(double dx, double dy, double dz, double topX, double topY, double topZ) {
        double lengthSq = topX * topX + topY * topY + topZ * topZ;
        // A zero-length or non-finite normal falls back to world up.
        if (!Double.isFinite(lengthSq) || lengthSq < 1.0E-12D) {
            topX = 0D;
            topY = 1D;
            topZ = 0D;
            lengthSq = 1D;
        }
        double scale = (dx * topX + dy * topY + dz * topZ) / lengthSq;
        dx -= scale * topX;
        dy -= scale * topY;
        dz -= scale * topZ;
        // The limit is on squared length, so moving means more than 0.005 of sideways travel
        // remains.
        return dx * dx + dy * dy + dz * dz > 2.5E-5D;
    }
}
