/*
 * A LanvirelGeoMob with no added behavior, passing "scorpioidbloodluster" as both defaultTexture
 * and asset, like ScorpioidCloneEntity.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpioidBloodlusterEntity extends LanvirelGeoMob {
	public ScorpioidBloodlusterEntity(EntityType<ScorpioidBloodlusterEntity> type, Level level) {
		super(type, level, "scorpioidbloodluster", "scorpioidbloodluster");
	}
}
