// Stand-in for the host class com.nyfaria.awcapi.entity.Orientation: declares only what the mod uses.
package com.nyfaria.awcapi.entity;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * How a climber stands on its surface: the surface normal, the climber's local axes (localY is the normal),
 * the normal's world components, and the yaw and pitch (degrees) that turn world up onto the normal.
 */
public class Orientation {
    public final Vec3 normal;
    public final Vec3 localZ;
    public final Vec3 localY;
    public final Vec3 localX;
    public final float componentZ;
    public final float componentY;
    public final float componentX;
    public final float yaw;
    public final float pitch;

    public Orientation(Vec3 normal, Vec3 localZ, Vec3 localY, Vec3 localX, float componentZ, float componentY, float componentX, float yaw, float pitch) {
        this.normal = normal;
        this.localZ = localZ;
        this.localY = localY;
        this.localX = localX;
        this.componentZ = componentZ;
        this.componentY = componentY;
        this.componentX = componentX;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The orientation on a surface with this unit normal: the yaw faces the normal, the pitch tips up onto it. */
    public static Orientation of(Vec3 normal) {
        float yaw = (float) Math.toDegrees(Math.atan2(normal.x, normal.z));
        float pitch = (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, normal.y))));
        Quaternionf turn = new Quaternionf().rotationY((float) Math.toRadians(yaw)).rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(-yaw));
        Vector3f x = turn.transform(new Vector3f(1, 0, 0));
        Vector3f z = turn.transform(new Vector3f(0, 0, 1));
        return new Orientation(normal, new Vec3(z.x, z.y, z.z), normal, new Vec3(x.x, x.y, x.z),
                (float) normal.z, (float) normal.y, (float) normal.x, yaw, pitch);
    }
}
