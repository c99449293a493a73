/*
 * Default texture "butterfly10" with animations under "animation.butterfly.", the same pair
 * ButterflyBewitcherGiantEntity passes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ButterflyBewitcherEntity extends LanvirelGeoMob {
	public ButterflyBewitcherEntity(EntityType<ButterflyBewitcherEntity> type, Level level) {
		super(type, level, "butterfly10", "butterfly");
	}
}
