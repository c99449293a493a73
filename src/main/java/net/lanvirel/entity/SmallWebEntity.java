/*
 * A LanvirelGeoMob with no behavior of its own; both constructor name arguments are the same
 * string.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmallWebEntity extends LanvirelGeoMob {
	public SmallWebEntity(EntityType<SmallWebEntity> type, Level level) {
		super(type, level, "giantweb", "giantweb");
	}
}
