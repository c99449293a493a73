/*
 * A LanvirelGeoMob with its own first string and the second argument that the spider moth classes
 * also pass.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorMothSummonEntity extends LanvirelGeoMob {
	public TormentorMothSummonEntity(EntityType<TormentorMothSummonEntity> type, Level level) {
		super(type, level, "tormentmoth", "spidermothdweller");
	}
}
