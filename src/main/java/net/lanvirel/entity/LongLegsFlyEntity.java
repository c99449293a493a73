/*
 * A LanvirelGeoMob with no added behavior, constructed with defaultTexture "cranefly" and asset
 * "longlegsfly".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LongLegsFlyEntity extends LanvirelGeoMob {
	public LongLegsFlyEntity(EntityType<LongLegsFlyEntity> type, Level level) {
		super(type, level, "cranefly", "longlegsfly");
	}
}
