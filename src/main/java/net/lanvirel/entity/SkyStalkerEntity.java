/*
 * A LanvirelGeoMob with no added behavior, sharing RushScareEntity's "horrormothfixed" texture and
 * "spidermothdweller" asset.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkyStalkerEntity extends LanvirelGeoMob {
	public SkyStalkerEntity(EntityType<SkyStalkerEntity> type, Level level) {
		super(type, level, "horrormothfixed", "spidermothdweller");
	}
}
