// Stand-in for the host class net.minecraft.world.entity.Pose: declares only what the mod uses.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, SLEEPING;
}
