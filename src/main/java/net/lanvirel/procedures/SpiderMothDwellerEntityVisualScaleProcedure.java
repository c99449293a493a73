/*
 * Passes 7.5 as the fallback to geckoVisualScale, reading only the entity. The entity must be a
 * LanvirelGeoMob, or the cast throws.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.LanvirelGeoMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/** Visual scale of the spider moth dweller: its VisualScale, 7.5 (the size its own renderer draws it at) while unset. */
public class SpiderMothDwellerEntityVisualScaleProcedure {
	public static double execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		return ((LanvirelGeoMob) entity).geckoVisualScale(7.5);
	}
}
