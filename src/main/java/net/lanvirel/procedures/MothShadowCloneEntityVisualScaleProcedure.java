/*
 * Looks only at whether the world is null. Any non-null world, client or server, gives 7.5.
 */
package net.lanvirel.procedures;

import net.minecraft.world.level.LevelAccessor;

/** Visual scale of the moth, scorpioid and voidlasher shadow clones: 7.5, the size the spider moth is drawn at. No world gives the neutral scale 1. */
public class MothShadowCloneEntityVisualScaleProcedure {
	public static double execute(LevelAccessor world) {
		return world == null ? 1 : 7.5;
	}
}
