/*
 * A LanvirelGeoMob whose second name string is shared by all five termite tunneler classes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TermiteTunnelerAlateEntity extends LanvirelGeoMob {
	public TermiteTunnelerAlateEntity(EntityType<TermiteTunnelerAlateEntity> type, Level level) {
		super(type, level, "termitealate", "termite");
	}
}
