// Stand-in for the host interface net.minecraft.world.level.BlockGetter: declares only what the mod uses.
package net.minecraft.world.level;

/** Something blocks can be read from (the camera is placed in one). */
public interface BlockGetter {
}
