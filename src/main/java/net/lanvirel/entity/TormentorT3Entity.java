/*
 * Like TormentorT2Entity, it forwards two distinct name strings to LanvirelGeoMob and defines no
 * further members.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorT3Entity extends LanvirelGeoMob {
	public TormentorT3Entity(EntityType<TormentorT3Entity> type, Level level) {
		super(type, level, "tormentort3", "tormentor_t3");
	}
}
