/*
 * Starts on texture "bloodworm" and resolves bare animations under "animation.bloodworm.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BloodWormEntity extends LanvirelGeoMob {
	public BloodWormEntity(EntityType<BloodWormEntity> type, Level level) {
		super(type, level, "bloodworm", "bloodworm");
	}
}
