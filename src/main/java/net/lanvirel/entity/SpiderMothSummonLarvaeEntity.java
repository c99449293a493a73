/*
 * A LanvirelGeoMob with its own first name string and the second argument shared across the spider
 * moth classes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMothSummonLarvaeEntity extends LanvirelGeoMob {
	public SpiderMothSummonLarvaeEntity(EntityType<SpiderMothSummonLarvaeEntity> type, Level level) {
		super(type, level, "summonlarvae", "spidermothdweller");
	}
}
