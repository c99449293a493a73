package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the summoned sun blast: 1, the model as built. */
public class SummonSunBlastEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
