/*
 * Through LanvirelGeoMob, starts with texture "antalate" and looks up bare animation names as
 * "animation.antgiant.<name>".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AntArsonistDroneEntity extends LanvirelGeoMob {
	public AntArsonistDroneEntity(EntityType<AntArsonistDroneEntity> type, Level level) {
		super(type, level, "antalate", "antgiant");
	}
}
