/*
 * Shares its base class and both name strings with TormentorInitialEntity and
 * TormentorLaserEntity.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TORMENTOREntity extends LanvirelGeoMob {
	public TORMENTOREntity(EntityType<TORMENTOREntity> type, Level level) {
		super(type, level, "invisible", "maggot");
	}
}
