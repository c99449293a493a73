/*
 * Extends LanvirelWallMob and declares AwcEnabled; since nothing here implements its abstract
 * methods, LanvirelWallMob must already provide them.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CentipedeEvictorLarvaeEntity extends LanvirelWallMob implements AwcEnabled {
	public CentipedeEvictorLarvaeEntity(EntityType<CentipedeEvictorLarvaeEntity> type, Level level) {
		super(type, level, "centipedeevictor", "centipedeevictor");
	}
}
