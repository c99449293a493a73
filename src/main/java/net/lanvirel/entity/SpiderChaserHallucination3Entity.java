/*
 * A LanvirelGeoMob marked AwcEnabled whose second name string matches SpiderInfestorEntity's
 * second argument; it adds nothing else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderChaserHallucination3Entity extends LanvirelGeoMob implements AwcEnabled {
	public SpiderChaserHallucination3Entity(EntityType<SpiderChaserHallucination3Entity> type, Level level) {
		super(type, level, "black", "spider_infestor");
	}
}
