/*
 * Extends Mob directly and adds nothing, so it has only vanilla mob data and no GeckoLib
 * controllers.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class DungeonTriggerEntity extends Mob {
	public DungeonTriggerEntity(EntityType<DungeonTriggerEntity> type, Level level) {
		super(type, level);
	}
}
