/*
 * A bare Mob subtype with no overrides, so all ticking, saving and syncing come from vanilla Mob.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SphereAnimEntity extends Mob {
	public SphereAnimEntity(EntityType<SphereAnimEntity> type, Level level) {
		super(type, level);
	}
}
