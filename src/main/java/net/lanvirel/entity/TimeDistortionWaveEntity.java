/*
 * A plain Mob subtype with only a constructor, so it inherits vanilla Mob defaults for AI, saving
 * and syncing.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class TimeDistortionWaveEntity extends Mob {
	public TimeDistortionWaveEntity(EntityType<TimeDistortionWaveEntity> type, Level level) {
		super(type, level);
	}
}
