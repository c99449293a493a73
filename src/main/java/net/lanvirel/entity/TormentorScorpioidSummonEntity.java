/*
 * A LanvirelGeoMob passing two distinct name strings to its base constructor; it declares no
 * fields or overrides.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorScorpioidSummonEntity extends LanvirelGeoMob {
	public TormentorScorpioidSummonEntity(EntityType<TormentorScorpioidSummonEntity> type, Level level) {
		super(type, level, "tormentluster", "scorpioidbloodluster");
	}
}
