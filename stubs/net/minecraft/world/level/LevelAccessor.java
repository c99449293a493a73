// Stand-in for the host class net.minecraft.world.level.LevelAccessor: declares only what the mod uses.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
}
