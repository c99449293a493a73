/*
 * Passes 10 as the fallback to geckoVisualScale. The entity must be a LanvirelGeoMob, or the cast
 * throws.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.LanvirelGeoMob;
import net.minecraft.world.entity.Entity;

/** Visual scale of the diabolos decimator: its VisualScale, 10 (the size its clone is drawn at) while unset. */
public class DiabolosSizeProcedure {
	public static double execute(Entity entity) {
		return ((LanvirelGeoMob) entity).geckoVisualScale(10);
	}
}
