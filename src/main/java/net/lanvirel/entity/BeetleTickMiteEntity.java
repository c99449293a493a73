/*
 * Uses "beetletickmite" as both starting texture and animation asset, giving names like
 * "animation.beetletickmite.idle".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BeetleTickMiteEntity extends LanvirelGeoMob {
	public BeetleTickMiteEntity(EntityType<BeetleTickMiteEntity> type, Level level) {
		super(type, level, "beetletickmite", "beetletickmite");
	}
}
