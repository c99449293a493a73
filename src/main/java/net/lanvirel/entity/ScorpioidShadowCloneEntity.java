/*
 * A LanvirelGeoMob with no added behavior, passing "scorpioidbloodluster" as defaultTexture and
 * asset, the same as ScorpioidCloneEntity's constructor.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpioidShadowCloneEntity extends LanvirelGeoMob {
	public ScorpioidShadowCloneEntity(EntityType<ScorpioidShadowCloneEntity> type, Level level) {
		super(type, level, "scorpioidbloodluster", "scorpioidbloodluster");
	}
}
