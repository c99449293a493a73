/*
 * A LanvirelWallMob marked AwcEnabled; SpiderRecluseDisplayEntity passes these same two strings to
 * LanvirelGeoMob instead.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderRecluseEntity extends LanvirelWallMob implements AwcEnabled {
	public SpiderRecluseEntity(EntityType<SpiderRecluseEntity> type, Level level) {
		super(type, level, "spider_recluse_2", "spider_recluse");
	}
}
