/*
 * A LanvirelGeoMob defaulting to texture "antsoldier" while sharing the "animation.antgiant."
 * prefix for its bare animation names.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AntArsonistSoldierEntity extends LanvirelGeoMob {
	public AntArsonistSoldierEntity(EntityType<AntArsonistSoldierEntity> type, Level level) {
		super(type, level, "antsoldier", "antgiant");
	}
}
