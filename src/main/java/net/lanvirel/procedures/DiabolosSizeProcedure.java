package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the diabolos decimator: 10, the size its clone is drawn at. No entity gives the neutral scale 1. */
public class DiabolosSizeProcedure {
	public static double execute(Entity entity) {
		return entity == null ? 1 : 10;
	}
}
