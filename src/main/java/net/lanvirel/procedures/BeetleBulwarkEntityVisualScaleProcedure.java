package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the beetle bulwark: 1, the model as built. */
public class BeetleBulwarkEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
