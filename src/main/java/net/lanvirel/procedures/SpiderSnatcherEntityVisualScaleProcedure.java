package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the spider snatcher: 1, the model as built. */
public class SpiderSnatcherEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
