package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/**
 * Visual scale of the enormous spider hallucination: between 4 and 8, picked from the entity's id
 * so one entity keeps its size from frame to frame. No entity gives the neutral scale 1.
 */
public class RandomSpiderSizeProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 1;
		// A mixed hash spreads neighbouring ids over the whole range.
		long h = entity.getId() * 0x9E3779B97F4A7C15L;
		h ^= h >>> 29;
		double unit = (h >>> 11) / (double) (1L << 53);
		return 4 + 4 * unit;
	}
}
