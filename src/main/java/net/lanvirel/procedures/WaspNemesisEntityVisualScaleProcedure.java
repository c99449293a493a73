package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the wasp nemesis: 1, the model as built. */
public class WaspNemesisEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
