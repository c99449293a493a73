package net.lanvirel.procedures;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Visual scale of the arachnoid and diabolos shadow clones: 7, wavering by up to 5 % with the world's game time over a two-second
 * cycle, so every clone in a world breathes together. No world gives the neutral scale 1.
 */
public class ArachnoidShadowScaleProcedure {
	public static double execute(LevelAccessor world) {
		if (world == null)
			return 1;
		long time = world instanceof Level level ? level.getGameTime() : 0;
		return 7 * (1 + 0.05 * Math.sin((time % 40) * (Math.PI * 2 / 40)));
	}
}
