/*
 * A LanvirelGeoMob with no added behavior, with defaultTexture "invisible" and the "maggot" asset
 * that MaggotLarvaeEntity also uses.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SlowLookTestEntity extends LanvirelGeoMob {
	public SlowLookTestEntity(EntityType<SlowLookTestEntity> type, Level level) {
		super(type, level, "invisible", "maggot");
	}
}
