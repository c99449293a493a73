/*
 * Holds only the Facing interface, which particles implement so they can be drawn at fixed angles
 * instead of turned toward the camera.
 */
package net.lanvirel.extras;

/**
 * Particles that can be drawn at a fixed orientation instead of facing the camera.
 */
public final class ExtraOrientedParticle {
	private ExtraOrientedParticle() {
	}

	public interface Facing {
		/** Fixes the particle's quad at these angles, in degrees. */
		void extraTriggersSetFacing(float yaw, float pitch, float roll);
	}
}
