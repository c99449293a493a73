/*
 * Uses "hornetharbinger2" as default texture and the "hornet" animation set, the same pair
 * HornetProjectileEntity passes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HornetHarbingerGiantEntity extends LanvirelGeoMob {
	public HornetHarbingerGiantEntity(EntityType<HornetHarbingerGiantEntity> type, Level level) {
		super(type, level, "hornetharbinger2", "hornet");
	}
}
