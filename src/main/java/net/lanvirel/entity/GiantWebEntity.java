/*
 * A LanvirelGeoMob using "giantweb" both as default texture and as animation asset.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GiantWebEntity extends LanvirelGeoMob {
	public GiantWebEntity(EntityType<GiantWebEntity> type, Level level) {
		super(type, level, "giantweb", "giantweb");
	}
}
