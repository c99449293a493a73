/*
 * A LanvirelGeoMob with "caveweb" as default texture and "animation.caveweb." as animation prefix.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CaveWebEntity extends LanvirelGeoMob {
	public CaveWebEntity(EntityType<CaveWebEntity> type, Level level) {
		super(type, level, "caveweb", "caveweb");
	}
}
