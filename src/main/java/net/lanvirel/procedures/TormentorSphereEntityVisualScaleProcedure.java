package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the tormentor sphere: 1, the model as built. */
public class TormentorSphereEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
