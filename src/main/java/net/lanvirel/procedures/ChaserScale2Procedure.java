package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the second spider chaser hallucination: 1, the model as built. */
public class ChaserScale2Procedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
