/*
 * Same base class and constructor strings as SpiderMothSummonEntity; they differ only by the
 * entity type passed in.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMothEntity extends LanvirelGeoMob {
	public SpiderMothEntity(EntityType<SpiderMothEntity> type, Level level) {
		super(type, level, "horrormothfixed", "spidermothdweller");
	}
}
