package net.lanvirel.entity;

/** Keeps a locally boosted mount's velocity from being zeroed by the server; every entity has it. */
public interface VelocityInterferenceProtection {
	/** gameTick is the entity's tickCount when the window starts. */
	void geckoProtectVelocity(int riderId, int gameTick, int durationTicks);
}
