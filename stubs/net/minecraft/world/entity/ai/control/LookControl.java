// Stand-in for the host class net.minecraft.world.entity.ai.control.LookControl: declares only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Holds the mob it steers; the stand-in host runs no AI, so it has nothing to do per tick. */
public class LookControl {
    public LookControl(Mob mob) {}
}
