/*
 * Built like HornetHarbingerGiantEntity: a LanvirelGeoMob on texture "hornetharbinger2" with
 * animations under "animation.hornet.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HornetProjectileEntity extends LanvirelGeoMob {
	public HornetProjectileEntity(EntityType<HornetProjectileEntity> type, Level level) {
		super(type, level, "hornetharbinger2", "hornet");
	}
}
