/*
 * Binds its own EntityType to LanvirelGeoMob, passing the same name string twice and adding no
 * behavior.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderAmbusherEntity extends LanvirelGeoMob {
	public SpiderAmbusherEntity(EntityType<SpiderAmbusherEntity> type, Level level) {
		super(type, level, "spider_ambusher", "spider_ambusher");
	}
}
