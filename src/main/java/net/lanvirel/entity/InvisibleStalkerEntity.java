/*
 * Defaults to texture "horrormothlowhealthfixed" and uses the "spidermothdweller" animation set
 * shared with DwellerSleepSpawnerEntity.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class InvisibleStalkerEntity extends LanvirelGeoMob {
	public InvisibleStalkerEntity(EntityType<InvisibleStalkerEntity> type, Level level) {
		super(type, level, "horrormothlowhealthfixed", "spidermothdweller");
	}
}
