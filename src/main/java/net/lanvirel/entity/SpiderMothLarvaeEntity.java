/*
 * A LanvirelGeoMob whose second name string is the one the other spider moth classes also pass.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMothLarvaeEntity extends LanvirelGeoMob {
	public SpiderMothLarvaeEntity(EntityType<SpiderMothLarvaeEntity> type, Level level) {
		super(type, level, "spidermothlarvae", "spidermothdweller");
	}
}
