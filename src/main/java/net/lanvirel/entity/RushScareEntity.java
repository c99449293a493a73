/*
 * A LanvirelGeoMob with no added behavior, using "horrormothfixed" and "spidermothdweller", the
 * same arguments as SkyStalkerEntity.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RushScareEntity extends LanvirelGeoMob {
	public RushScareEntity(EntityType<RushScareEntity> type, Level level) {
		super(type, level, "horrormothfixed", "spidermothdweller");
	}
}
