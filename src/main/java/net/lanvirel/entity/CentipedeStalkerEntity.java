/*
 * Starts on texture "centistalker" while its bare animation names resolve under
 * "animation.centipedestalker.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CentipedeStalkerEntity extends LanvirelGeoMob {
	public CentipedeStalkerEntity(EntityType<CentipedeStalkerEntity> type, Level level) {
		super(type, level, "centistalker", "centipedestalker");
	}
}
