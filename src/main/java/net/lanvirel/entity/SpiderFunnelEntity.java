/*
 * A LanvirelGeoMob marked AwcEnabled; it only supplies its entity type and a repeated name string.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderFunnelEntity extends LanvirelGeoMob implements AwcEnabled {
	public SpiderFunnelEntity(EntityType<SpiderFunnelEntity> type, Level level) {
		super(type, level, "spiderfunnel", "spiderfunnel");
	}
}
