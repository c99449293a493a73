package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the tormentor larvae: 1, the model as built. */
public class TormentorLarvaeEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
