package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the tamed tarantula: 1, the model as built. */
public class TamedTarantulaScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
