/*
 * A LanvirelGeoMob using one name string for both constructor arguments, with no behavior of its
 * own.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorShieldEntity extends LanvirelGeoMob {
	public TormentorShieldEntity(EntityType<TormentorShieldEntity> type, Level level) {
		super(type, level, "tormentor_shield", "tormentor_shield");
	}
}
