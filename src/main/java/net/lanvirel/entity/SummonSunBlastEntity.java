/*
 * Same base class and constructor strings as TormentorSphereEntity; only the entity type
 * distinguishes the two.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SummonSunBlastEntity extends LanvirelGeoMob {
	public SummonSunBlastEntity(EntityType<SummonSunBlastEntity> type, Level level) {
		super(type, level, "tormentsphere", "sphere");
	}
}
