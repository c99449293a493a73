/*
 * Shares its base class and both strings with SummonSunBlastEntity; the two differ only in entity
 * type.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorSphereEntity extends LanvirelGeoMob {
	public TormentorSphereEntity(EntityType<TormentorSphereEntity> type, Level level) {
		super(type, level, "tormentsphere", "sphere");
	}
}
