/*
 * A LanvirelWallMob that clings to walls, built with the same arguments as LongLegsTinyEntity.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LongLegsEntity extends LanvirelWallMob {
	public LongLegsEntity(EntityType<LongLegsEntity> type, Level level) {
		super(type, level, "longlegs2", "longlegs");
	}
}
