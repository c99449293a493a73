/*
 * A LanvirelGeoMob sharing its first name argument with SpiderChaserHallucination2Entity; only the
 * second argument differs between them.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderChaserHallucinationEntity extends LanvirelGeoMob {
	public SpiderChaserHallucinationEntity(EntityType<SpiderChaserHallucinationEntity> type, Level level) {
		super(type, level, "spiderwanderlow", "giantenemyspider");
	}
}
