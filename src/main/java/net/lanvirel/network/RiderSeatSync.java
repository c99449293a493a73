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
		if (player == null)
			return;
		Entity mount = player.level().getEntity(mountId);
		// Only the first passenger of a living RiderBoneMount may set its seat.
		if (!(mount instanceof RiderBoneMount seat) || !mount.isAlive() || mount.getFirstPassenger() != player)
			return;
		// Infinite heights, or heights more than 256 away from the mount, mean no usable bone seat
		// (NaN), which returns the rider to the normal ride height.
		if (!Float.isFinite(height) || Math.abs(height) > 256F)
			height = Float.NaN;
		seat.ultimatePredictSeatHeight(player, height);
	}
}
