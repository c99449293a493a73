/*
 * A LanvirelGeoMob with only a constructor, which repeats one name string.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WebFunnelEntity extends LanvirelGeoMob {
	public WebFunnelEntity(EntityType<WebFunnelEntity> type, Level level) {
		super(type, level, "webfunnel", "webfunnel");
	}
}
