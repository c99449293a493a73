/*
 * Same LanvirelGeoMob base and strings as TORMENTOREntity and TormentorInitialEntity, told apart
 * only by entity type.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorLaserEntity extends LanvirelGeoMob {
	public TormentorLaserEntity(EntityType<TormentorLaserEntity> type, Level level) {
		super(type, level, "invisible", "maggot");
	}
}
