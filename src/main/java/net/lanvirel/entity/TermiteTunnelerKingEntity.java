/*
 * The only termite tunneler class built on LanvirelMountMob; its second argument matches the other
 * termite classes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TermiteTunnelerKingEntity extends LanvirelMountMob {
	public TermiteTunnelerKingEntity(EntityType<TermiteTunnelerKingEntity> type, Level level) {
		super(type, level, "termiteking", "termite");
	}
}
