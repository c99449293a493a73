package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the small torment sphere: 1, the model as built. */
public class SmallTormentSphereEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
