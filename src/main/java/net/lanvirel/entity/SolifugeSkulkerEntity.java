/*
 * A LanvirelWallMob subclass that adds nothing but its entity type and two identical fixed name
 * arguments.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SolifugeSkulkerEntity extends LanvirelWallMob {
	public SolifugeSkulkerEntity(EntityType<SolifugeSkulkerEntity> type, Level level) {
		super(type, level, "sunspider", "sunspider");
	}
}
