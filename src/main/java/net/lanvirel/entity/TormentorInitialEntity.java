/*
 * Identical in base class and constructor strings to TORMENTOREntity and TormentorLaserEntity;
 * only its entity type differs.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorInitialEntity extends LanvirelGeoMob {
	public TormentorInitialEntity(EntityType<TormentorInitialEntity> type, Level level) {
		super(type, level, "invisible", "maggot");
	}
}
