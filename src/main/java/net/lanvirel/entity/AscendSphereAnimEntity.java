/*
 * Only forwards its type and level to Mob, so it behaves as an unextended vanilla mob.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AscendSphereAnimEntity extends Mob {
	public AscendSphereAnimEntity(EntityType<AscendSphereAnimEntity> type, Level level) {
		super(type, level);
	}
}
