/*
 * The termite tunneler class that extends LanvirelWallMob rather than LanvirelGeoMob; otherwise it
 * only forwards two strings.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TermiteTunnelerWorkerEntity extends LanvirelWallMob {
	public TermiteTunnelerWorkerEntity(EntityType<TermiteTunnelerWorkerEntity> type, Level level) {
		super(type, level, "termiteworker", "termite");
	}
}
