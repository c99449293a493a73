/*
 * A bare Mob with nothing beyond the base class; the constructor just passes type and level
 * through.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class RepellantEntity extends Mob {
	public RepellantEntity(EntityType<RepellantEntity> type, Level level) {
		super(type, level);
	}
}
