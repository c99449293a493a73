/*
 * Uses SpiderRecluseEntity's exact name strings but extends LanvirelGeoMob instead of
 * LanvirelWallMob and lacks AwcEnabled.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderRecluseDisplayEntity extends LanvirelGeoMob {
	public SpiderRecluseDisplayEntity(EntityType<SpiderRecluseDisplayEntity> type, Level level) {
		super(type, level, "spider_recluse_2", "spider_recluse");
	}
}
