package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/** Visual scale of the alate queen: 1, the model as built. */
public class AntQueenSizeProcedure {
	public static double execute(Entity entity) {
		return 1;
	}
}
