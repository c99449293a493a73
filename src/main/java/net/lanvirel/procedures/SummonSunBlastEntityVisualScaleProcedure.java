/*
 * Casts to LanvirelGeoMob and returns its scale with fallback 1. Entities of any other type throw
 * at the cast.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.LanvirelGeoMob;
import net.minecraft.world.entity.Entity;

/** Visual scale of the summoned sun blast: its VisualScale, 1 (the model as built) while unset. */
public class SummonSunBlastEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return ((LanvirelGeoMob) entity).geckoVisualScale(1);
	}
}
