/*
 * Uses "crabconstrictor" for both its starting texture and its animation prefix,
 * "animation.crabconstrictor.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CrabConstrictorEntity extends LanvirelGeoMob {
	public CrabConstrictorEntity(EntityType<CrabConstrictorEntity> type, Level level) {
		super(type, level, "crabconstrictor", "crabconstrictor");
	}
}
