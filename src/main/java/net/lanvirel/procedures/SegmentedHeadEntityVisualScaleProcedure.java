package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the segmented body: 1, the model as built. */
public class SegmentedHeadEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
