/*
 * Starts on the "hornetharbinger" texture with animations under "animation.hornet.", like the
 * other hornet classes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HornetHarbingerEntity extends LanvirelGeoMob {
	public HornetHarbingerEntity(EntityType<HornetHarbingerEntity> type, Level level) {
		super(type, level, "hornetharbinger", "hornet");
	}
}
