package net.lanvirel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UltimateModelRotationTest {
	@Test
	void samplesOncePerTickAndInterpolates() {
		UltimateModelRotation rotation = new UltimateModelRotation();
		assertTrue(rotation.needsSample(null, 5));
		rotation.sample(null, 5, 10, 170, 0);
		assertFalse(rotation.needsSample(null, 5));
		// The first sample snaps; the next ones are eased into with partialTick.
		assertEquals(new UltimateModelRotation.Angles(10, 170, 0, 0), rotation.angles(0.5f, true));
		rotation.sample(null, 6, 20, -170, 4);
		assertEquals(new UltimateModelRotation.Angles(15, 180, 2, 0), rotation.angles(0.5f, true));
		assertEquals(new UltimateModelRotation.Angles(20, -170, 4, 0), rotation.angles(0.5f, false));
		// A long gap snaps again.
		rotation.sample(null, 100, 0, 0, 0);
		assertEquals(0, rotation.angles(0.5f, true).pitch());
	}
}
