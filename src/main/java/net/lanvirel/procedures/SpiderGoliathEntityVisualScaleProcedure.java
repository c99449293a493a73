package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the spider goliath: 1, the model as built. */
public class SpiderGoliathEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
