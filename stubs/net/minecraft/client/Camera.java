// Stand-in for the host class net.minecraft.client.Camera: declares only what the mod uses.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the view is. Nothing turns the stand-in camera: it looks along yaw 0, pitch 0. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() { return position; }
    public float getYRot() { return 0F; }
    public float getXRot() { return 0F; }
    public Quaternionf rotation() { return new Quaternionf(); }

    public void setPosition(Vec3 position) { this.position = position; }
}
