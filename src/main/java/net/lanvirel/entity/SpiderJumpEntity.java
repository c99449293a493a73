/*
 * A LanvirelWallMob subclass adding no members, passing the same name string for both constructor
 * arguments.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderJumpEntity extends LanvirelWallMob {
	public SpiderJumpEntity(EntityType<SpiderJumpEntity> type, Level level) {
		super(type, level, "spiderjumping", "spiderjumping");
	}
}
