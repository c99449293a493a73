/*
 * A LanvirelGeoMob passing two distinct name strings to its base constructor and defining nothing
 * else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderLungerEntity extends LanvirelGeoMob {
	public SpiderLungerEntity(EntityType<SpiderLungerEntity> type, Level level) {
		super(type, level, "gianthuntsman", "spider_lunger");
	}
}
