/*
 * Seeding a new Random with the entity id makes the fallback repeatable. nextDouble lies in [0,
 * 1), so the fallback lies in [4, 8); a draw of 0.5 gives 6.
 */
package net.lanvirel.procedures;

import java.util.Random;

import net.lanvirel.entity.LanvirelGeoMob;
import net.minecraft.world.entity.Entity;

/**
 * Visual scale of the enormous spider hallucination: its VisualScale; while unset, between 4 and 8,
 * picked from the entity's id so one entity keeps its size from frame to frame.
 */
public class RandomSpiderSizeProcedure {
	public static double execute(Entity entity) {
		return ((LanvirelGeoMob) entity).geckoVisualScale(4 + 4 * new Random(entity.getId()).nextDouble());
	}
}
