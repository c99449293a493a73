/*
 * Starts on texture "horrormothfixed" and plays animations from the "spidermothdweller" set, as
 * InvisibleStalkerEntity does.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DwellerSleepSpawnerEntity extends LanvirelGeoMob {
	public DwellerSleepSpawnerEntity(EntityType<DwellerSleepSpawnerEntity> type, Level level) {
		super(type, level, "horrormothfixed", "spidermothdweller");
	}
}
