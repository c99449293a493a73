/*
 * A LanvirelGeoMob with no added behavior, constructed with defaultTexture "mothlarvae2" and asset
 * "mothlarvae".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MothMoontrackerEntity extends LanvirelGeoMob {
	public MothMoontrackerEntity(EntityType<MothMoontrackerEntity> type, Level level) {
		super(type, level, "mothlarvae2", "mothlarvae");
	}
}
