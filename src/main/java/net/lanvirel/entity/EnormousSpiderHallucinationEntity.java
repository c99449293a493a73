/*
 * Pairs the "spidermothlarvae" texture with the "spiderreaper" animation asset, so "idle" resolves
 * to "animation.spiderreaper.idle".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnormousSpiderHallucinationEntity extends LanvirelGeoMob {
	public EnormousSpiderHallucinationEntity(EntityType<EnormousSpiderHallucinationEntity> type, Level level) {
		super(type, level, "spidermothlarvae", "spiderreaper");
	}
}
