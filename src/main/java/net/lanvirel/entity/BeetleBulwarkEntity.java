/*
 * Implements AwcEnabled without defining any of its methods, so its abstract settings must come
 * from LanvirelWallMob.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BeetleBulwarkEntity extends LanvirelWallMob implements AwcEnabled {
	public BeetleBulwarkEntity(EntityType<BeetleBulwarkEntity> type, Level level) {
		super(type, level, "scarab2", "rhinobeetle");
	}
}
