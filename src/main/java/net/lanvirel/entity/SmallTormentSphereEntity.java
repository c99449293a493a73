/*
 * A LanvirelGeoMob with no added behavior; both defaultTexture and asset are "minisphere".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmallTormentSphereEntity extends LanvirelGeoMob {
	public SmallTormentSphereEntity(EntityType<SmallTormentSphereEntity> type, Level level) {
		super(type, level, "minisphere", "minisphere");
	}
}
