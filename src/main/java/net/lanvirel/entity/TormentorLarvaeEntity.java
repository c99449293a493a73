/*
 * A LanvirelGeoMob repeating a single name string for both constructor arguments and defining
 * nothing else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorLarvaeEntity extends LanvirelGeoMob {
	public TormentorLarvaeEntity(EntityType<TormentorLarvaeEntity> type, Level level) {
		super(type, level, "tinytormentor", "tinytormentor");
	}
}
