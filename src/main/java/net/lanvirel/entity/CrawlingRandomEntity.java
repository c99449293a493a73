/*
 * A plain vanilla Mob subclass with nothing beyond the constructor Mob requires.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class CrawlingRandomEntity extends Mob {
	public CrawlingRandomEntity(EntityType<CrawlingRandomEntity> type, Level level) {
		super(type, level);
	}
}
