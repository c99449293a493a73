/*
 * Texture "giant_enemy_spider" differs from the asset "giantenemyspider", whose name forms the
 * animation prefix.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GiantEnemySpiderEntity extends LanvirelGeoMob {
	public GiantEnemySpiderEntity(EntityType<GiantEnemySpiderEntity> type, Level level) {
		super(type, level, "giant_enemy_spider", "giantenemyspider");
	}
}
