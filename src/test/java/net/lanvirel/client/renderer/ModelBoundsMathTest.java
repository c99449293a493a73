package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModelBoundsMathTest {
	@Test
	void boxFollowsFrameOrder() {
		ModelBoundsMath.Bounds bounds = new ModelBoundsMath.Bounds();
		// Scale, then a quarter turn about Z: x extent 2 becomes y extent 2, z is unchanged.
		ModelBoundsMath.Frame frame = new ModelBoundsMath.Frame().translate(5, 0, 0).rotate(0, 0, Math.PI / 2).scale(2, 1, 1);
		ModelBoundsMath.Frame copy = new ModelBoundsMath.Frame(frame).scale(10, 10, 10);
		bounds.point(frame, 0, 0, 0);
		bounds.point(frame, 1, 0.5, 3);
		assertArrayEquals(new double[]{0.5, 2, 3}, bounds.result(), 1e-9);
		bounds.point(copy, Double.NaN, 0, 0);
		assertArrayEquals(new double[3], bounds.result());
	}

	@Test
	void emptyAndTooDeepGiveZeros() {
		ModelBoundsMath.Bounds bounds = new ModelBoundsMath.Bounds();
		assertArrayEquals(new double[3], bounds.result());
		bounds.point(new ModelBoundsMath.Frame(), 1, 1, 1);
		assertEquals(false, bounds.enter(129));
		assertArrayEquals(new double[3], bounds.result());
	}

	@Test
	void selectsAxes() {
		double[] size = {1, 2, 3};
		assertEquals(2, ModelBoundsMath.select(size, " Y "));
		assertEquals(3, ModelBoundsMath.select(size, "xz"));
		assertEquals(0, ModelBoundsMath.select(size, "width"));
		assertEquals(0, ModelBoundsMath.select(new double[2], "x"));
	}
}
