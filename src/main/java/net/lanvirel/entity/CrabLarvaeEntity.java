/*
 * Starts on the "crablarvae" texture but shares the "crabconstrictor" animation set with
 * CrabConstrictorEntity.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CrabLarvaeEntity extends LanvirelGeoMob {
	public CrabLarvaeEntity(EntityType<CrabLarvaeEntity> type, Level level) {
		super(type, level, "crablarvae", "crabconstrictor");
	}
}
