/*
 * A bare Mob whose constructor only forwards type and level to the base class, with nothing added.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class RandomTermiteEntity extends Mob {
	public RandomTermiteEntity(EntityType<RandomTermiteEntity> type, Level level) {
		super(type, level);
	}
}
