/*
 * A LanvirelGeoMob with no members beyond a constructor that passes the same name string for both
 * arguments.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TinyCentipedeBreacherEntity extends LanvirelGeoMob {
	public TinyCentipedeBreacherEntity(EntityType<TinyCentipedeBreacherEntity> type, Level level) {
		super(type, level, "centipedeevictor", "centipedeevictor");
	}
}
