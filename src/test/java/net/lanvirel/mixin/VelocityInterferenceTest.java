/*
 * Summons a mount, rides it and boosts it for a five-tick window. It then tries to zero its
 * velocity inside and after that window.
 */
package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VelocityInterferenceTest {
	@Test
	void protectedMountKeepsItsVelocityOnlyInsideTheWindow() {
		int mount = MixinRun.summon("summon lanvirel:moth_moontracker 0 40 -80");
		// The first reset comes inside the window and is refused (it keeps 0.6 on x); the one
		// after tick 5 is accepted.
		String out = MixinRun.run("ride " + mount, "boost " + mount + " 0.6 0 0 5", "motion " + mount + " 0 0 0", "tick 5", "motion " + mount + " 0 0 0");
		assertTrue(out.contains("got velocity (0.00, 0.00, 0.00), has (0.60, 0.00, 0.00)"), out);
		assertTrue(out.contains("got velocity (0.00, 0.00, 0.00), has (0.00, 0.00, 0.00)"), out);
	}
}
