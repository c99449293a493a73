/*
 * A LanvirelGeoMob with no members beyond its constructor, which repeats one name string.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class StickBugEntity extends LanvirelGeoMob {
	public StickBugEntity(EntityType<StickBugEntity> type, Level level) {
		super(type, level, "stickbug", "stickbug");
	}
}
