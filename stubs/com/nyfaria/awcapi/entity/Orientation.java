// Stand-in for the host class com.nyfaria.awcapi.entity.Orientation: declares only what the mod uses.
package com.nyfaria.awcapi.entity;

import net.minecraft.world.phys.Vec3;

/**
 * How a climber stands on its surface: the surface normal, the normal's world components, and the yaw and pitch
 * (degrees) that turn world up onto the normal.
 */
public class Orientation {
    public final Vec3 normal;
    public final float componentZ;
    public final float componentY;
    public final float componentX;
    public final float yaw;
    public final float pitch;

    /** The orientation on a surface with this unit normal: the yaw faces the normal, the pitch tips up onto it. */
    public Orientation(Vec3 normal) {
        this.normal = normal;
        this.componentZ = (float) normal.z;
        this.componentY = (float) normal.y;
        this.componentX = (float) normal.x;
        this.yaw = (float) Math.toDegrees(Math.atan2(normal.x, normal.z));
        this.pitch = (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, normal.y))));
    }
}
