/*
 * A LanvirelGeoMob marked AwcEnabled; SpiderLarvaeTinyEntity passes identical strings but does not
 * implement AwcEnabled.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderLarvaeEntity extends LanvirelGeoMob implements AwcEnabled {
	public SpiderLarvaeEntity(EntityType<SpiderLarvaeEntity> type, Level level) {
		super(type, level, "spiderlarvae", "spiderlarvae");
	}
}
