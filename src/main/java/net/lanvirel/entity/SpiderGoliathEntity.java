/*
 * A LanvirelWallMob with the same constructor arguments as TamedTarantulaEntity; the two differ
 * only by entity type.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderGoliathEntity extends LanvirelWallMob {
	public SpiderGoliathEntity(EntityType<SpiderGoliathEntity> type, Level level) {
		super(type, level, "tarantula1", "spidertarantula");
	}
}
