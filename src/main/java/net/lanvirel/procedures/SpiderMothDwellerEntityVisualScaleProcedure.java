package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Visual scale of the spider moth, drawn at the dweller's size: 7.5, halved for a baby. No entity
 * gives the neutral scale 1.
 */
public class SpiderMothDwellerEntityVisualScaleProcedure {
	public static double execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return 1;
		double scale = 7.5;
		if (entity instanceof LivingEntity living && living.isBaby())
			scale *= 0.5;
		return scale;
	}
}
