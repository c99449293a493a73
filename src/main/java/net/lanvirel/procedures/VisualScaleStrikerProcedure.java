package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the scorpion striker: 1, the model as built. */
public class VisualScaleStrikerProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
