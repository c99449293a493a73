/*
 * A LanvirelWallMob marked AwcEnabled, supplying its entity type and one repeated name string and
 * nothing else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderProwlerEntity extends LanvirelWallMob implements AwcEnabled {
	public SpiderProwlerEntity(EntityType<SpiderProwlerEntity> type, Level level) {
		super(type, level, "spiderwander", "spiderwander");
	}
}
