/*
 * Passes exactly the arguments ButterflyBewitcherEntity does, so both classes start with the same
 * texture and animation prefix.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ButterflyBewitcherGiantEntity extends LanvirelGeoMob {
	public ButterflyBewitcherGiantEntity(EntityType<ButterflyBewitcherGiantEntity> type, Level level) {
		super(type, level, "butterfly10", "butterfly");
	}
}
