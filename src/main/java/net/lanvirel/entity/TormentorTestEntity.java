/*
 * Shares its base class and both name strings with TormentorT4Entity and TormentorT5Entity, and
 * adds no members.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorTestEntity extends LanvirelGeoMob {
	public TormentorTestEntity(EntityType<TormentorTestEntity> type, Level level) {
		super(type, level, "tormentor", "tormentor");
	}
}
