package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/** Visual scale of the spider moth dweller: 7.5, the size its own renderer draws it at. No entity gives the neutral scale 1. */
public class SpiderMothDwellerEntityVisualScaleProcedure {
	public static double execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		return entity == null ? 1 : 7.5;
	}
}
