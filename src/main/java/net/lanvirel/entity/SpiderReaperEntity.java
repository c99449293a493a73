/*
 * A LanvirelWallMob subclass with no fields or overrides, using the same name string for both
 * arguments.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderReaperEntity extends LanvirelWallMob {
	public SpiderReaperEntity(EntityType<SpiderReaperEntity> type, Level level) {
		super(type, level, "spiderreaper", "spiderreaper");
	}
}
