/*
 * A LanvirelGeoMob with no added behavior, passing "locust_landscourge" as defaultTexture and
 * "locust" as asset.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LocustLandscourgeEntity extends LanvirelGeoMob {
	public LocustLandscourgeEntity(EntityType<LocustLandscourgeEntity> type, Level level) {
		super(type, level, "locust_landscourge", "locust");
	}
}
