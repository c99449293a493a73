/*
 * A LanvirelGeoMob with no added behavior; both defaultTexture and asset are "mosquito".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MosquitoMorbidityEntity extends LanvirelGeoMob {
	public MosquitoMorbidityEntity(EntityType<MosquitoMorbidityEntity> type, Level level) {
		super(type, level, "mosquito", "mosquito");
	}
}
