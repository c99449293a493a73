/*
 * Passes "antgiant" as both constructor strings to LanvirelWallMob, unlike the other ant entities
 * here, which extend LanvirelGeoMob.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AntArsonistWorkerEntity extends LanvirelWallMob {
	public AntArsonistWorkerEntity(EntityType<AntArsonistWorkerEntity> type, Level level) {
		super(type, level, "antgiant", "antgiant");
	}
}
