package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the spider chaser hallucination: 1, the model as built. */
public class ChaserScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
