/*
 * A Mob subtype with no overrides, so all of its behavior comes from vanilla Mob defaults.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WarpStaffDirectionEntity extends Mob {
	public WarpStaffDirectionEntity(EntityType<WarpStaffDirectionEntity> type, Level level) {
		super(type, level);
	}
}
