package net.lanvirel.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovementAnimationClockTest {
	@Test
	void accumulatesScaledTimeWithoutJumpingOnSpeedChange() {
		MovementAnimationClock clock = new MovementAnimationClock();
		assertEquals(0, clock.sample(0, "walk", 2, false));
		assertEquals(20, clock.sample(10, "walk", 2, false));
		// Halving the speed slows the pose from where it is instead of jumping back to 15.
		assertEquals(25, clock.sample(20, "walk", 0.5, false));
		// Negative speed holds the pose.
		assertEquals(25, clock.sample(30, "walk", -1, false));
	}

	@Test
	void passesThroughAndRestarts() {
		MovementAnimationClock clock = new MovementAnimationClock();
		assertEquals(7, clock.sample(7, "", Double.NaN, false));
		assertEquals(7, clock.sample(7, "walk", 3, true));
		// After a transition the clock starts again from the adjusted tick.
		assertEquals(20, clock.sample(10, "walk", 2, false));
		assertEquals(32, clock.sample(16, "walk", 2, false));
		// A new animation, or the tick going back (the controller restarted it), starts afresh.
		assertEquals(2, clock.sample(1, "run", 2, false));
		assertEquals(1, clock.sample(0.5, "run", 2, false));
	}
}
