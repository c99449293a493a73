/*
 * Binds its EntityType to LanvirelWallMob with one name string given twice, and adds no behavior.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderSnatcherEntity extends LanvirelWallMob {
	public SpiderSnatcherEntity(EntityType<SpiderSnatcherEntity> type, Level level) {
		super(type, level, "spiderwidow", "spiderwidow");
	}
}
