/*
 * A plain LanvirelGeoMob sharing LongLegsEntity's arguments, but without wall clinging because it
 * skips LanvirelWallMob.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LongLegsTinyEntity extends LanvirelGeoMob {
	public LongLegsTinyEntity(EntityType<LongLegsTinyEntity> type, Level level) {
		super(type, level, "longlegs2", "longlegs");
	}
}
