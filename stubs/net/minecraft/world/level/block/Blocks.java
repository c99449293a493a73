// Stand-in for the host class net.minecraft.world.level.block.Blocks: the blocks of the stand-in world.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block(0.6F, false);
    public static final Block STONE = new Block(0.6F, true);
}
