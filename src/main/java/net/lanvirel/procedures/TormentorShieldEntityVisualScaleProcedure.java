package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Visual scale of the tormentor shield: 2, halved for a baby. No entity gives the neutral scale 1.
 */
public class TormentorShieldEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 1;
		double scale = 2;
		if (entity instanceof LivingEntity living && living.isBaby())
			scale *= 0.5;
		return scale;
	}
}
