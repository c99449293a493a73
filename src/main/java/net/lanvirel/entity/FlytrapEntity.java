/*
 * Defaults to texture "smalltrap" and resolves animations under "animation.venusflytrap.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlytrapEntity extends LanvirelGeoMob {
	public FlytrapEntity(EntityType<FlytrapEntity> type, Level level) {
		super(type, level, "smalltrap", "venusflytrap");
	}
}
