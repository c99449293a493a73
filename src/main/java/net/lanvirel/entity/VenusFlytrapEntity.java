/*
 * A LanvirelGeoMob passing two different name strings to its base constructor and defining no
 * behavior.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VenusFlytrapEntity extends LanvirelGeoMob {
	public VenusFlytrapEntity(EntityType<VenusFlytrapEntity> type, Level level) {
		super(type, level, "flytrap", "venusflytrap");
	}
}
