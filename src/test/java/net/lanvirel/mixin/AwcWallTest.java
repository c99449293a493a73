/*
 * Builds a six-block wall two blocks east of a summoned larva, walks the larva into it for 16
 * ticks, and checks awc's report of its ground side, its movement and its model's up direction.
 */
package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AwcWallTest {
	/** A spider larva at x, facing east, walks into a wall two blocks on and up it; returns what awc prints then. */
	private static String climbWall(int x) {
		int id = MixinRun.summon("summon lanvirel:spider_larvae " + x + " 0 -40");
		// Six blocks at x+2, from y 0 to 5, so the wall is taller than the climb covered in 16
		// ticks.
		MixinRun.run("setblock " + (x + 2) + " 0 -40; setblock " + (x + 2) + " 1 -40; setblock " + (x + 2) + " 2 -40; setblock " + (x + 2) + " 3 -40; setblock "
				+ (x + 2) + " 4 -40; setblock " + (x + 2) + " 5 -40");
		// Yaw -90 points the walk east, toward the wall at x+2.
		return MixinRun.run("walk " + id + " -90", "tick 16", "awc " + id);
	}

	// The climb is straight up, so the state GeckoLib is handed says "not moving"; AwcWalkMixin decides.
	@Test
	void walkingUpAWallCountsAsMoving() {
		String out = climbWall(40);
		// With x 40 the wall is at 42, so the larva is clinging to that column with its ground to
		// the east.
		assertTrue(out.contains("ground east on 42 "), out);
		assertTrue(out.contains("ground east moving true"), out);
	}

	@Test
	void modelIsTurnedOntoTheWall() {
		// A different x keeps this wall away from the other test's. An up vector of -1 on x points
		// the model west, away from the wall it clings to.
		assertTrue(climbWall(60).contains("model up (-1.00, 0.00, 0.00)"));
	}
}
