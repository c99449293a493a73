/*
 * Identical in base class and arguments to SpiderMothEntity, so any difference between them comes
 * only from the entity type.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMothSummonEntity extends LanvirelGeoMob {
	public SpiderMothSummonEntity(EntityType<SpiderMothSummonEntity> type, Level level) {
		super(type, level, "horrormothfixed", "spidermothdweller");
	}
}
