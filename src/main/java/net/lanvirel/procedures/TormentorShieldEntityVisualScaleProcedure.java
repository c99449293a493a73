package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the tormentor shield: 1, the model as built. */
public class TormentorShieldEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
