/*
 * A LanvirelGeoMob with no added behavior, built with the same "fullshadow" and
 * "spidermothdweller" arguments as PureStalkingEntity.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MothShadowCloneEntity extends LanvirelGeoMob {
	public MothShadowCloneEntity(EntityType<MothShadowCloneEntity> type, Level level) {
		super(type, level, "fullshadow", "spidermothdweller");
	}
}
