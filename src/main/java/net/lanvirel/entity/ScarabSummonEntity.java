/*
 * A LanvirelGeoMob with no added behavior, constructed with defaultTexture "scarab2" and asset
 * "rhinobeetle".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScarabSummonEntity extends LanvirelGeoMob {
	public ScarabSummonEntity(EntityType<ScarabSummonEntity> type, Level level) {
		super(type, level, "scarab2", "rhinobeetle");
	}
}
