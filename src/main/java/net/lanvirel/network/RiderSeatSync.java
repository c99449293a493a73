/*
 * Looks up the reported mount by entity id in the player's own level and hands the height to a
 * live RiderBoneMount. For example, 300 and -300 become NaN while 12.5 is kept. A NaN input passes
 * through as NaN, because Math.abs(NaN) > 256 is false.
 */
package net.lanvirel.network;

import net.lanvirel.entity.RiderBoneMount;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Server side of the rider seat report: stores the seat height the riding client sampled on its
 * mount.
 */
public final class RiderSeatSync {
	private RiderSeatSync() {
	}

	public static void apply(Player player, int mountId, float height) {
		// An id that is not found gives null, which fails the instanceof check, so the report is
		// dropped.
		Entity mount = player.level().getEntity(mountId);
		// Infinite heights, or heights more than 256 away from the mount, mean no usable bone seat
		// (NaN), which returns the rider to the normal ride height. The mount keeps the height for
		// its first passenger only.
		if (mount instanceof RiderBoneMount seat && mount.isAlive())
			seat.ultimatePredictSeatHeight(player, Math.abs(height) > 256F ? Float.NaN : height);
	}
}
