/*
 * A LanvirelGeoMob with no added behavior, sharing MothShadowCloneEntity's "fullshadow" texture
 * and "spidermothdweller" asset.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PureStalkingEntity extends LanvirelGeoMob {
	public PureStalkingEntity(EntityType<PureStalkingEntity> type, Level level) {
		super(type, level, "fullshadow", "spidermothdweller");
	}
}
