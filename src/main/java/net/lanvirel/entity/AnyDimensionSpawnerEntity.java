/*
 * A bare vanilla Mob: no synced data, animations or behaviour are added beyond what Mob itself
 * provides.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AnyDimensionSpawnerEntity extends Mob {
	public AnyDimensionSpawnerEntity(EntityType<AnyDimensionSpawnerEntity> type, Level level) {
		super(type, level);
	}
}
