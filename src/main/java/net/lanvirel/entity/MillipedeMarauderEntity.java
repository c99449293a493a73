/*
 * A LanvirelGeoMob with no added behavior; both defaultTexture and asset are "millipede".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MillipedeMarauderEntity extends LanvirelGeoMob {
	public MillipedeMarauderEntity(EntityType<MillipedeMarauderEntity> type, Level level) {
		super(type, level, "millipede", "millipede");
	}
}
