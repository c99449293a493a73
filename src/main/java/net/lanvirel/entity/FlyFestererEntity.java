/*
 * Passes "flyfesterer" as both texture and asset, giving the prefix "animation.flyfesterer.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlyFestererEntity extends LanvirelGeoMob {
	public FlyFestererEntity(EntityType<FlyFestererEntity> type, Level level) {
		super(type, level, "flyfesterer", "flyfesterer");
	}
}
