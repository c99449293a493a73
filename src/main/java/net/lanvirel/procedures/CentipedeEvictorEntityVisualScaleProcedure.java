package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the centipede evictor: 1, the model as built. */
public class CentipedeEvictorEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
