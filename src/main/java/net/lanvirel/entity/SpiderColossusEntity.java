/*
 * Binds its EntityType to LanvirelMountMob with two distinct name strings and defines no behavior
 * of its own.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderColossusEntity extends LanvirelMountMob {
	public SpiderColossusEntity(EntityType<SpiderColossusEntity> type, Level level) {
		super(type, level, "mega_goliath", "tarantula");
	}
}
