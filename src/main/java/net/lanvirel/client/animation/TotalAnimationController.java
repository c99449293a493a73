package net.lanvirel.client.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;

/** Animation controller that can be fully cleared before an override animation. */
public class TotalAnimationController<T extends GeoAnimatable> extends MovementSpeedController<T> {
    public TotalAnimationController(T animatable, String name, int transitionLength, AnimationStateHandler<T> handler) {
        super(animatable, name, transitionLength, handler);
    }

    /** Clears the current and queued animations, stops the controller and forces a reset. */
    public void clearForOverride() {
        // Current and queued animations are dropped before stopping, so the forced reset begins
        // from an empty controller.
        currentAnimation = null;
        animationQueue.clear();
        animationState = State.STOPPED;
        forceAnimationReset();
    }

    public static void clear(AnimationController<?> controller) {
        // Controllers of any other type are left unchanged.
        if (controller instanceof TotalAnimationController<?> own) own.clearForOverride();
    }
}
