/*
 * Passes its own first string and the shared termite string to LanvirelGeoMob, with no other
 * members.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TermiteTunnelerSoldierEntity extends LanvirelGeoMob {
	public TermiteTunnelerSoldierEntity(EntityType<TermiteTunnelerSoldierEntity> type, Level level) {
		super(type, level, "termitesoldier", "termite");
	}
}
