/*
 * A LanvirelWallMob that clings to walls, built with defaultTexture "sunscorpion" and asset
 * "scorpionstriker".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpionStrikerEntity extends LanvirelWallMob {
	public ScorpionStrikerEntity(EntityType<ScorpionStrikerEntity> type, Level level) {
		super(type, level, "sunscorpion", "scorpionstriker");
	}
}
