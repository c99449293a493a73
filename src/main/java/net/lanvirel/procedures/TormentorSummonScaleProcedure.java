package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the summoned tormentor: 1, the model as built. */
public class TormentorSummonScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
