/*
 * Passes "arachnoid_trisector" for both texture and asset, so bare animation names become
 * "animation.arachnoid_trisector.<name>".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArachnoidTrisectorEntity extends LanvirelGeoMob {
	public ArachnoidTrisectorEntity(EntityType<ArachnoidTrisectorEntity> type, Level level) {
		super(type, level, "arachnoid_trisector", "arachnoid_trisector");
	}
}
