/*
 * A LanvirelGeoMob using a single name string for both constructor arguments and adding nothing
 * further.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WaspNemesisEntity extends LanvirelGeoMob {
	public WaspNemesisEntity(EntityType<WaspNemesisEntity> type, Level level) {
		super(type, level, "wasp_nemesis", "wasp_nemesis");
	}
}
