/*
 * A LanvirelGeoMob passing two distinct name strings to its base constructor and adding nothing
 * else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorT2Entity extends LanvirelGeoMob {
	public TormentorT2Entity(EntityType<TormentorT2Entity> type, Level level) {
		super(type, level, "tormentort2", "tormentor_t2");
	}
}
