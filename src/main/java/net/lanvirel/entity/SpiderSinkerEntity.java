/*
 * A LanvirelGeoMob whose second name string is the one SpiderMatriarchEntity also passes; it
 * defines nothing else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderSinkerEntity extends LanvirelGeoMob {
	public SpiderSinkerEntity(EntityType<SpiderSinkerEntity> type, Level level) {
		super(type, level, "fishingspider", "spider_wolf");
	}
}
