// Stand-in for the host class com.mojang.math.Axis: declares only what the mod uses.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: rotation(radians) gives the quaternion turning about it. */
@FunctionalInterface
public interface Axis {
    Axis XP = angle -> new Quaternionf().rotationX(angle);
    Axis YP = angle -> new Quaternionf().rotationY(angle);
    Axis ZP = angle -> new Quaternionf().rotationZ(angle);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }

    Quaternionf rotation(float radians);
}
