package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the flat spider: 1, the model as built. */
public class ResizeFlatProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
