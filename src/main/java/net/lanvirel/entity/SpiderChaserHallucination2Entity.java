/*
 * A LanvirelGeoMob whose second name string is the one SpiderFunnelEntity passes for both of its
 * arguments.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderChaserHallucination2Entity extends LanvirelGeoMob {
	public SpiderChaserHallucination2Entity(EntityType<SpiderChaserHallucination2Entity> type, Level level) {
		super(type, level, "spiderwanderlow", "spiderfunnel");
	}
}
