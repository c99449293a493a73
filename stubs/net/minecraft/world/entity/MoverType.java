// Stand-in for the host class net.minecraft.world.entity.MoverType: declares only what the mod uses.
package net.minecraft.world.entity;

public enum MoverType {
    SELF;
}
