package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the matriarch's larvae: 1, the model as built. */
public class MatriarchLarvaeVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
