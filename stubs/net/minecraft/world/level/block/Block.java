// Stand-in for the host class net.minecraft.world.level.block.Block: declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final float friction;
    private final boolean solid;
    private final BlockState defaultState = new BlockState(this);

    public Block(float friction, boolean solid) {
        this.friction = friction;
        this.solid = solid;
    }

    public float getFriction() { return friction; }

    /** Whether it is a full collision cube. */
    public boolean isSolid() { return solid; }

    public BlockState defaultBlockState() { return defaultState; }
}
