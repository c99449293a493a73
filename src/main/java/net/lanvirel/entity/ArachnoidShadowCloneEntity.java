/*
 * Defaults to the "fullshadow" texture while animating from the "arachnoid_trisector" set, as
 * ArachnoidTrisectorEntity does.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArachnoidShadowCloneEntity extends LanvirelGeoMob {
	public ArachnoidShadowCloneEntity(EntityType<ArachnoidShadowCloneEntity> type, Level level) {
		super(type, level, "fullshadow", "arachnoid_trisector");
	}
}
