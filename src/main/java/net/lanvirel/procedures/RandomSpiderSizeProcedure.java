package net.lanvirel.procedures;

import java.util.Random;

import net.minecraft.world.entity.Entity;

/**
 * Visual scale of the enormous spider hallucination: between 4 and 8, picked from the entity's id
 * so one entity keeps its size from frame to frame. No entity gives the neutral scale 1.
 */
public class RandomSpiderSizeProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 1;
		return 4 + 4 * new Random(entity.getId()).nextDouble();
	}
}
