/*
 * Same base class and strings as TormentorT5Entity and TormentorTestEntity; only the entity type
 * sets it apart.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorT4Entity extends LanvirelGeoMob {
	public TormentorT4Entity(EntityType<TormentorT4Entity> type, Level level) {
		super(type, level, "tormentor", "tormentor");
	}
}
