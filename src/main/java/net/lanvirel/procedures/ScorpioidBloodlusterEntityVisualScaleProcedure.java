package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the scorpioid bloodluster: 1, the model as built. */
public class ScorpioidBloodlusterEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
