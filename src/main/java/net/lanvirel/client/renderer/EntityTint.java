/*
 * Holds one shared tint and the helper that combines ARGB colours channel by channel.
 */
package net.lanvirel.client.renderer;

/**
 * Shared draw tint for the tinted renderers. Body colours are the entity's tint multiplied by
 * {@link #draw}; glow colours use {@link #draw} alone.
 */
public final class EntityTint {
	private EntityTint() {
	}

	/** Current draw tint as ARGB; opaque white leaves colours unchanged. */
	public static int draw = 0xFFFFFFFF;

	/** Per-channel product of two ARGB colours, each channel scaled to 0..255 and rounded. */
	public static int multiply(int a, int b) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int channel = ((a >>> shift) & 255) * ((b >>> shift) & 255);
			// Rounds to nearest: 255 × 128 gives 128, and 255 × 255 gives 255.
			result |= ((channel + 127) / 255) << shift;
		}
		return result;
	}
}
