/*
 * Binds its EntityType to LanvirelGeoMob with two different fixed name strings; it has no
 * overrides or fields.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderLurkerEntity extends LanvirelGeoMob {
	public SpiderLurkerEntity(EntityType<SpiderLurkerEntity> type, Level level) {
		super(type, level, "seaspider", "spidersea");
	}
}
