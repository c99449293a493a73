/*
 * Adds movement-driven clock scaling to the masked controller. Each adjusted tick is passed
 * through a MovementAnimationClock along with the current animation name, the animatable's
 * multiplier for that animation, and whether the controller is transitioning.
 */
package net.lanvirel.client.animation;

import net.lanvirel.entity.MovementAnimationAccess;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** Scales the controller clock by the animatable's movement multiplier for the current animation. */
public class MovementSpeedController<T extends GeoAnimatable> extends MaskedAnimationController<T> {
    private final MovementAnimationClock motionClock = new MovementAnimationClock();

    public MovementSpeedController(T animatable, String name, int transitionLength, AnimationStateHandler<T> handler) {
        super(animatable, name, transitionLength, handler);
    }

    @Override
    protected double adjustTick(double tick) {
        double adjusted = super.adjustTick(tick);
        String animationName = currentAnimation == null ? "" : currentAnimation.animation().name();
        // Animatables without MovementAnimationAccess pass NaN as the multiplier. An empty name
        // stands for having no current animation.
        double multiplier = animatable instanceof MovementAnimationAccess access
                ? access.movementAnimationMultiplier(animationName)
                : Double.NaN;
        return motionClock.sample(adjusted, animationName, multiplier,
                animationState == State.TRANSITIONING);
    }
}
