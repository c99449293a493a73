/*
 * Extends LanvirelWallMob, passing "centipedeevictorboss" and "centipedeevictor" as its two
 * constructor strings.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CentipedeEvictorEntity extends LanvirelWallMob {
	public CentipedeEvictorEntity(EntityType<CentipedeEvictorEntity> type, Level level) {
		super(type, level, "centipedeevictorboss", "centipedeevictor");
	}
}
