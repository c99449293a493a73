package net.lanvirel.entity;

/** Supplies the clock multiplier a movement-scaled animation controller applies to an animation. */
public interface MovementAnimationAccess {
	/** NaN leaves the animation's clock unscaled. */
	double movementAnimationMultiplier(String animationName);
}
