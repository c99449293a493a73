/*
 * Looks only at whether the world is null. Any non-null world, client or server, gives 7.
 */
package net.lanvirel.procedures;

import net.minecraft.world.level.LevelAccessor;

/** Visual scale of the arachnoid and diabolos shadow clones: 7, the size the arachnoid is drawn at. No world gives the neutral scale 1. */
public class ArachnoidShadowScaleProcedure {
	public static double execute(LevelAccessor world) {
		return world == null ? 1 : 7;
	}
}
