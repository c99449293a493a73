/*
 * A bare Mob whose constructor only forwards type and level, adding no model arguments or
 * behavior.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class RandomLanviRelEntity extends Mob {
	public RandomLanviRelEntity(EntityType<RandomLanviRelEntity> type, Level level) {
		super(type, level);
	}
}
