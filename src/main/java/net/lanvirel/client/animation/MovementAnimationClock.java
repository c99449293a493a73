/*
 * Wraps a controller's animation tick. Call sample each frame with the controller's tick; it
 * returns a time scaled by the movement multiplier that stays continuous across speed changes.
 */
package net.lanvirel.client.animation;

/**
 * Animation clock that runs at the animatable's movement multiplier. The scaled time is
 * accumulated step by step, so a change of speed changes how fast the pose moves on rather than
 * jumping it to another point of the animation.
 */
public class MovementAnimationClock {
	private String animation;
	/**
	 * NaN means the clock is not running.
	 */
	private double lastTick = Double.NaN;
	private double scaledTick;

	/**
	 * Returns the tick to animate with. A non-finite multiplier (no movement data) and a
	 * transition pass the adjusted tick through unchanged and start the clock afresh. A new
	 * animation name or a tick going backwards (the controller restarted) also restarts it. A
	 * negative multiplier counts as zero, which holds the pose.
	 */
	public double sample(double adjustedTick, String animationName, double multiplier, boolean transitioning) {
		if (!Double.isFinite(multiplier) || transitioning || !Double.isFinite(adjustedTick)) {
			animation = null;
			lastTick = Double.NaN;
			return adjustedTick;
		}
		double speed = Math.max(0, multiplier);
		String name = animationName == null ? "" : animationName;
		if (Double.isNaN(lastTick) || !name.equals(animation) || adjustedTick < lastTick) {
			animation = name;
			scaledTick = adjustedTick * speed;
		} else {
			// Example: at speed 2 up to tick 10 the clock reads 20; moving on to tick 12 at speed
			// 0.5 gives 21, not 6.
			scaledTick += (adjustedTick - lastTick) * speed;
		}
		lastTick = adjustedTick;
		return scaledTick;
	}
}
