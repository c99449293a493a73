/*
 * Identical constructor arguments to TormentorT4Entity and TormentorTestEntity, so only the entity
 * type distinguishes them.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorT5Entity extends LanvirelGeoMob {
	public TormentorT5Entity(EntityType<TormentorT5Entity> type, Level level) {
		super(type, level, "tormentor", "tormentor");
	}
}
