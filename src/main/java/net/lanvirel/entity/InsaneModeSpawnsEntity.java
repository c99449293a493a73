/*
 * Only the vanilla Mob constructor is called; the class adds no fields, data or overrides.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class InsaneModeSpawnsEntity extends Mob {
	public InsaneModeSpawnsEntity(EntityType<InsaneModeSpawnsEntity> type, Level level) {
		super(type, level);
	}
}
