package net.lanvirel.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A mount renderer that can place a rider on one of its model's bones. Mounts whose renderer is
 * not a RiderBoneRenderer keep the normal ride height.
 */
public interface RiderBoneRenderer {
	/**
	 * World position of the named bone's pivot on the vehicle at this partial tick, or null for
	 * vehicles this renderer does not draw and for unknown bones.
	 */
	Vec3 ultimateSampleSeat(Entity vehicle, float partialTick, String boneName);
}
