package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the blood worm and the mobs drawn at its size: 1, the model as built. */
public class BloodWormEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
