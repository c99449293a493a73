// Stand-in for the host class net.minecraft.client.Camera: declares only what the mod uses.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the view is. Nothing turns the stand-in camera: it looks along yaw 0, pitch 0. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    /** Places the camera at the entity's interpolated position, once per frame before the world is drawn. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        // Sets only the position; the game's Camera also takes the entity's rotation and backs
        // away when detached.
        setPosition(new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()), Mth.lerp(partialTick, entity.yo, entity.getY()),
                Mth.lerp(partialTick, entity.zo, entity.getZ())));
    }

    public Vec3 getPosition() { return position; }
    public float getYRot() { return 0F; }
    public float getXRot() { return 0F; }
    public Quaternionf rotation() { return new Quaternionf(); }

    public void setPosition(Vec3 position) { this.position = position; }
}
