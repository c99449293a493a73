// Stand-in for the host class net.minecraft.world.entity.WalkAnimationState: declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

/** Limb swing: the speed eases toward the movement each tick and the position advances by the speed. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }

    public float speed(float partialTick) { return Mth.lerp(partialTick, speedOld, speed); }

    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }
}
