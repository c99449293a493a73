/*
 * A LanvirelGeoMob with no added behavior; its "scorpioidbloodluster" texture and asset match
 * ScorpioidBloodlusterEntity's.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpioidInitialEntity extends LanvirelGeoMob {
	public ScorpioidInitialEntity(EntityType<ScorpioidInitialEntity> type, Level level) {
		super(type, level, "scorpioidbloodluster", "scorpioidbloodluster");
	}
}
