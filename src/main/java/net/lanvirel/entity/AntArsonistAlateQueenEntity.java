/*
 * A LanvirelGeoMob whose default texture is "antalate" and whose bare animation names resolve
 * under "animation.antgiant.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AntArsonistAlateQueenEntity extends LanvirelGeoMob {
	public AntArsonistAlateQueenEntity(EntityType<AntArsonistAlateQueenEntity> type, Level level) {
		super(type, level, "antalate", "antgiant");
	}
}
