/*
 * A direct Mob subclass with just the required constructor, so none of LanvirelGeoMob's synced
 * settings apply to it.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class LanvirelDisplayEntityEntity extends Mob {
	public LanvirelDisplayEntityEntity(EntityType<LanvirelDisplayEntityEntity> type, Level level) {
		super(type, level);
	}
}
