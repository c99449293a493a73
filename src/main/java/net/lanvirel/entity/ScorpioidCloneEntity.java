/*
 * A LanvirelGeoMob with no added behavior, constructed like ScorpioidBloodlusterEntity with
 * "scorpioidbloodluster" for both arguments.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpioidCloneEntity extends LanvirelGeoMob {
	public ScorpioidCloneEntity(EntityType<ScorpioidCloneEntity> type, Level level) {
		super(type, level, "scorpioidbloodluster", "scorpioidbloodluster");
	}
}
