/*
 * Uses "antgiant" both as its default texture and as its animation asset, so "walk" plays
 * "animation.antgiant.walk".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AntArsonistEntity extends LanvirelGeoMob {
	public AntArsonistEntity(EntityType<AntArsonistEntity> type, Level level) {
		super(type, level, "antgiant", "antgiant");
	}
}
