/*
 * A LanvirelWallMob marked AwcEnabled, so when geckoClimbingAllowed returns true its wall pose no
 * longer makes onClimbable true.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RoachRiverspawnEntity extends LanvirelWallMob implements AwcEnabled {
	public RoachRiverspawnEntity(EntityType<RoachRiverspawnEntity> type, Level level) {
		super(type, level, "waterroach", "waterroach");
	}
}
