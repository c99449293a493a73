/*
 * A LanvirelGeoMob passing two distinct name strings, which differ only in spelling, and defining
 * no members.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderObstructerEntity extends LanvirelGeoMob {
	public SpiderObstructerEntity(EntityType<SpiderObstructerEntity> type, Level level) {
		super(type, level, "spider_obstructer", "spiderobstructer");
	}
}
