/*
 * A LanvirelGeoMob whose second name string matches SpiderChaserHallucination3Entity's; it
 * declares no behavior of its own.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderInfestorEntity extends LanvirelGeoMob {
	public SpiderInfestorEntity(EntityType<SpiderInfestorEntity> type, Level level) {
		super(type, level, "sandspider", "spider_infestor");
	}
}
