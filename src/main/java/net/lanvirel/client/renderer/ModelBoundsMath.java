/*
 * Measures a model's rest-pose size: callers place each point through a Frame, a JOML matrix built
 * step by step like a pose stack, and feed it to a Bounds, which tracks the per-axis minimum and
 * maximum. A Bounds turns invalid for good on a non-finite point or a bone chain deeper than
 * MAX_DEPTH, and then reports zeros. select then reads one axis, or the largest of several, from
 * the size array. A Bounds has no reset, and copying a Frame lets a child transform change without
 * touching its parent.
 */
package net.lanvirel.client.renderer;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/** Transform and box arithmetic for the rest-pose model bounds. */
public final class ModelBoundsMath {
	private ModelBoundsMath() {
	}

	/** Deepest bone chain walked. */
	private static final int MAX_DEPTH = 128;

	/**
	 * Picks a value from a size [x, y, z]. The axes name one or more of x, y and z (case and
	 * spaces ignored); several give the largest of them, so "xz" is the horizontal size. Unknown
	 * names and bad sizes give 0.
	 */
	public static double select(double[] size, String axes) {
		if (size == null || size.length != 3 || axes == null)
			return 0;
		String key = axes.trim().toLowerCase(java.util.Locale.ROOT);
		if (key.isEmpty())
			return 0;
		// Starting at negative infinity lets the first axis always win, so "xz" on the size [2, 5,
		// 3] gives max(2, 3) = 3; repeated letters such as "xx" are harmless.
		double result = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < key.length(); i++) {
			// Only leading and trailing spaces were trimmed, so any other character, an inner
			// space included, ends the call with 0: "x z" gives 0.
			int axis = "xyz".indexOf(key.charAt(i));
			if (axis < 0)
				return 0;
			result = Math.max(result, size[axis]);
		}
		// A NaN or infinite component among the chosen axes makes the result non-finite, and that
		// turns into 0.
		return Double.isFinite(result) ? result : 0;
	}

	/** An affine transform built like a pose stack: each step applies before the earlier ones. */
	public static final class Frame {
		private final Matrix4d matrix;

		/** The identity. */
		public Frame() {
			matrix = new Matrix4d();
		}

		/** A copy of the parent, so changes to it leave the parent alone. */
		public Frame(Frame parent) {
			matrix = new Matrix4d(parent.matrix);
		}

		public Frame translate(double x, double y, double z) {
			matrix.translate(x, y, z);
			return this;
		}

		/** Rotation in radians, composed as Z·Y·X, so a point turns about X first, then Y, then Z. */
		public Frame rotate(double rx, double ry, double rz) {
			if (rz != 0)
				matrix.rotateZ(rz);
			if (ry != 0)
				matrix.rotateY(ry);
			if (rx != 0)
				matrix.rotateX(rx);
			return this;
		}

		public Frame scale(double x, double y, double z) {
			matrix.scale(x, y, z);
			return this;
		}

		Vector3d apply(double x, double y, double z) {
			// transformPosition uses w = 1, so the translation part applies as well as rotation
			// and scale; the result is a new vector.
			return matrix.transformPosition(new Vector3d(x, y, z));
		}
	}

	/** An axis-aligned box grown point by point. */
	public static final class Bounds {
		/** Set when the box cannot be trusted; the result is then all zero. */
		public boolean invalid;
		/**
		 * Minimums start at positive infinity and maximums at negative infinity, so the first
		 * point sets both; minX > maxX afterwards means no point was ever added.
		 */
		private double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
		private double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;

		/** Whether a bone at this depth may be walked; too deep marks the result invalid. */
		public boolean enter(int depth) {
			if (invalid)
				return false;
			// The comparison is strict, so a depth equal to MAX_DEPTH is still walked; once
			// invalid, every later enter and point call is refused.
			if (depth > MAX_DEPTH) {
				invalid = true;
				return false;
			}
			return true;
		}

		/** Grows the box by the point as the frame places it. */
		public void point(Frame frame, double x, double y, double z) {
			if (invalid)
				return;
			Vector3d p = frame.apply(x, y, z);
			// A single non-finite coordinate marks the whole box invalid rather than being
			// skipped, so result gives zeros from then on.
			if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)) {
				invalid = true;
				return;
			}
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			minZ = Math.min(minZ, p.z);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
			maxZ = Math.max(maxZ, p.z);
		}

		/** Extent on x, y and z; zeros when invalid or empty. */
		public double[] result() {
			// A single point leaves min equal to max and passes this check, giving an all-zero
			// extent anyway.
			if (invalid || minX > maxX)
				return new double[3];
			return new double[]{maxX - minX, maxY - minY, maxZ - minZ};
		}
	}
}
