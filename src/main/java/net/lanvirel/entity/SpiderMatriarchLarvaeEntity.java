/*
 * A LanvirelGeoMob sharing its second argument with SpiderMatriarchEntity, while its first name
 * string differs.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMatriarchLarvaeEntity extends LanvirelGeoMob {
	public SpiderMatriarchLarvaeEntity(EntityType<SpiderMatriarchLarvaeEntity> type, Level level) {
		super(type, level, "wolfspider2", "spider_wolf");
	}
}
