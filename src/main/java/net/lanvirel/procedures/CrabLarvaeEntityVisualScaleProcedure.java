package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the crab larvae: 1, the model as built. */
public class CrabLarvaeEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
