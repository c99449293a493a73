// Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel: declares only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The client's copy of the world; the server level fills it. */
public class ClientLevel extends Level {
    public ClientLevel(Map<BlockPos, BlockState> blocks) {
        super(true, blocks);
    }
}
