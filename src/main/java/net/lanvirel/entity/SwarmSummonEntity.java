/*
 * A LanvirelGeoMob passing two distinct name strings to its base constructor and declaring nothing
 * else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SwarmSummonEntity extends LanvirelGeoMob {
	public SwarmSummonEntity(EntityType<SwarmSummonEntity> type, Level level) {
		super(type, level, "mosquito_summon", "mosquito");
	}
}
