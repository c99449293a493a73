/*
 * A LanvirelGeoMob whose second name string is shared with SpiderMatriarchLarvaeEntity and
 * SpiderSinkerEntity; it adds no behavior.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMatriarchEntity extends LanvirelGeoMob {
	public SpiderMatriarchEntity(EntityType<SpiderMatriarchEntity> type, Level level) {
		super(type, level, "wolfspider3egg", "spider_wolf");
	}
}
