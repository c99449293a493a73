/*
 * A bare Mob whose constructor only forwards type and level, so all of its behavior comes from
 * Mob.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SinkholePortalEntity extends Mob {
	public SinkholePortalEntity(EntityType<SinkholePortalEntity> type, Level level) {
		super(type, level);
	}
}
