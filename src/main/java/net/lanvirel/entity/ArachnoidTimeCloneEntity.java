/*
 * Same animation prefix as ArachnoidTrisectorEntity, "animation.arachnoid_trisector.", but
 * starting on the "arachnoid_trisector_fullpower" texture instead.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArachnoidTimeCloneEntity extends LanvirelGeoMob {
	public ArachnoidTimeCloneEntity(EntityType<ArachnoidTimeCloneEntity> type, Level level) {
		super(type, level, "arachnoid_trisector_fullpower", "arachnoid_trisector");
	}
}
