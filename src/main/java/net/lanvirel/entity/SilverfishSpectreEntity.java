/*
 * Marked AwcEnabled but extending LanvirelGeoMob directly, so LanvirelWallMob's climbing check
 * never applies; both arguments are "silverfishspectre".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SilverfishSpectreEntity extends LanvirelGeoMob implements AwcEnabled {
	public SilverfishSpectreEntity(EntityType<SilverfishSpectreEntity> type, Level level) {
		super(type, level, "silverfishspectre", "silverfishspectre");
	}
}
