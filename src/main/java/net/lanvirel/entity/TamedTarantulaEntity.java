/*
 * A LanvirelWallMob with exactly SpiderGoliathEntity's constructor arguments; no taming logic
 * appears in this class.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TamedTarantulaEntity extends LanvirelWallMob {
	public TamedTarantulaEntity(EntityType<TamedTarantulaEntity> type, Level level) {
		super(type, level, "tarantula1", "spidertarantula");
	}
}
