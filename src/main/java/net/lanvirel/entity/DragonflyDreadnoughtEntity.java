/*
 * Uses "dragonfly" both as the default texture name and as the asset in
 * "animation.dragonfly.<name>".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DragonflyDreadnoughtEntity extends LanvirelGeoMob {
	public DragonflyDreadnoughtEntity(EntityType<DragonflyDreadnoughtEntity> type, Level level) {
		super(type, level, "dragonfly", "dragonfly");
	}
}
