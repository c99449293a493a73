package net.lanvirel.entity;

import net.minecraft.world.entity.player.Player;

/** A mount whose first rider sits at an animated bone of its model. */
public interface RiderBoneMount {
	/** Whether the rider's camera follows the seat bone. */
	boolean ultimateRiderCameraFollow();

	/** The geo bone used as the seat; null or blank for none. */
	String ultimateRiderBone();

	/** The seat height above the mount for its rider; NaN returns the rider to the normal ride height. */
	void ultimatePredictSeatHeight(Player player, float height);
}
