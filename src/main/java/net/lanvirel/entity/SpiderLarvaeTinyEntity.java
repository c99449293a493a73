/*
 * Same base class and constructor strings as SpiderLarvaeEntity, but without AwcEnabled; only the
 * entity type sets them apart.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderLarvaeTinyEntity extends LanvirelGeoMob {
	public SpiderLarvaeTinyEntity(EntityType<SpiderLarvaeTinyEntity> type, Level level) {
		super(type, level, "spiderlarvae", "spiderlarvae");
	}
}
