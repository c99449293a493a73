/*
 * Returns geckoVisualScale(1) on the entity cast to LanvirelGeoMob. Other entity types throw at
 * the cast.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.LanvirelGeoMob;
import net.minecraft.world.entity.Entity;

/** Visual scale of the matriarch's larvae: its VisualScale, 1 (the model as built) while unset. */
public class MatriarchLarvaeVisualScaleProcedure {
	public static double execute(Entity entity) {
		return ((LanvirelGeoMob) entity).geckoVisualScale(1);
	}
}
