/*
 * A LanvirelGeoMob with its own first name string and the second argument shared by the termite
 * classes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TermiteTunnelerQueenEntity extends LanvirelGeoMob {
	public TermiteTunnelerQueenEntity(EntityType<TermiteTunnelerQueenEntity> type, Level level) {
		super(type, level, "termitequeen", "termite");
	}
}
